/*
 * Wraps a payload for JSON answers; of() leaves code at 0 and message null, and null fields,
 * including data, are omitted from the output.
 */
package cn.draleto.tower.core;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * 统一返回结构：code 为 0 表示成功，与 GlobalExceptionHandler 的 code/message 对应
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HttpResult<T> {

    private int code;

    private String message;

    private T data;

    public static <T> HttpResult<T> of(T data) {
        HttpResult<T> result = new HttpResult<>();
        result.setData(data);
        return result;
    }
}
