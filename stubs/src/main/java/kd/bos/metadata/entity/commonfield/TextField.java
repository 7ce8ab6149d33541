package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in of the platform's text field design (key, id, caption). */
public class TextField {
    public void setKey(String key) {
    }

    public void setId(String id) {
    }

    public void setName(LocaleString name) {
    }
}
