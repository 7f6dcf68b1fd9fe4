/*
 * Maps each mail protocol to an integer type code and back, using a lookup map built once from
 * every constant.
 */
package com.renbelio.adminconsole.oauth2.response;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum MailProtocolType {
    SMTP(-1),
    IMAP(1),
    POP3(2),
    IMAPS(3),
    POP3S(4),
    EXCHANGE(8);

    /**
     * Collectors.toMap throws on duplicate keys, so each constant's type code must stay distinct.
     */
    private static final Map<Integer, MailProtocolType> typeCodesMap =
            Arrays.asList(MailProtocolType.values()).stream().collect(Collectors.toMap(MailProtocolType::getTypeCode, Function.identity()));

    private final int typeCode;

    MailProtocolType(int typeCode) {
        this.typeCode = typeCode;
    }

    public int getTypeCode() {
        return typeCode;
    }

    /**
     * Returns null for codes no constant holds, such as 0 or 5.
     */
    public static MailProtocolType fromTypeCode(int typeCode) {
        return typeCodesMap.get(typeCode);
    }
}
