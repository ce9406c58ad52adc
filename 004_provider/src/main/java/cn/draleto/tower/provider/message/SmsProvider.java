/*
 * Sends SMS: one verification code to a single phone, or a template to many phones with per-batch
 * responses.
 */
package cn.draleto.tower.provider.message;

import java.util.List;
import java.util.Map;

public interface SmsProvider {
    String sendVerificationCode(int tmpId, String phone, String code);
    List<String> sendTemplateMsg(Integer tmpId, List<String> phonesList, Map<String, String> params);

}
