package com.lannomex.android.bormdm.app.basicmdm;

import com.lannomex.android.bormdm.app.SerializableModel;

/**
 * Attaches the device location to a message this user already sent (PUT
 * /devicescommands/manual/{uuid}); uuid is the message uuid, type "Text Message" or "Photo".
 */
public class BasicMdmMessageRequest extends SerializableModel {

    private final String uuid;
    private final BasicMdmLocationItem location;
    private final String type;

    public BasicMdmMessageRequest(String uuid, BasicMdmLocationItem location, String type) {
        this.uuid = uuid;
        this.location = location;
        this.type = type;
    }

    public String getUuid() {
        return uuid;
    }
}
