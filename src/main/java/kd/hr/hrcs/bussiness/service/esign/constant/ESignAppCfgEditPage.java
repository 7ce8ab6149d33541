package kd.hr.hrcs.bussiness.service.esign.constant;

/** Fields of the e-sign app configuration form. */
public interface ESignAppCfgEditPage {
    /** Header fields that must be filled; they are saved trimmed. */
    String[] needClearBlankFields = {"appid", "appsecret", "serverurl"};

    /** Fields of the extension parameter rows that must be filled; they are saved trimmed. */
    String[] needClearBlankEntryFields = {"key", "value"};
}
