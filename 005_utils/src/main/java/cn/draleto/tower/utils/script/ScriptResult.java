/*
 * Lombok @Data generates getters, setters, equals, hashCode and toString for both fields.
 */
package cn.draleto.tower.utils.script;

import lombok.Data;

/**
 * 脚本执行结果：退出码和输出内容
 */
@Data
public class ScriptResult {

    private int exitCode;

    private String content;
}
