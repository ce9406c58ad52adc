/*
 * Lombok-generated data holder for a ticket's title, content, mobile, handling group and staff.
 */
package cn.draleto.tower.provider.dto;

import lombok.Data;

/**
 * 七鱼工单
 */
@Data
public class QiyuTicketDto {

    private Integer id;

    private String title;

    private String content;

    private String userMobile;

    // 受理组
    private Integer targetGroupId;

    // 受理客服
    private Integer staffId;
}
