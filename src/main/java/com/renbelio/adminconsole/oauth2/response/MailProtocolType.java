/*
 * Maps mail protocol kinds to integer codes and back through a map built once at class load. For
 * example, fromTypeCode(3) gives IMAPS, while fromTypeCode(6) gives null because no constant uses
 * 6. SMTP is the only negative code.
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
	EXCHANGE_WEBMAIL(5),
	EXCHANGE(8);
	
	private static final Map<Integer, MailProtocolType> typeCodesMap;

	static {
		typeCodesMap = Arrays
				.asList(MailProtocolType.values())
				.stream()
				.collect(Collectors.toMap(MailProtocolType::getTypeCode, Function.identity()));
	}

	private final int typeCode;

	private MailProtocolType(int typeCode) {
		this.typeCode = typeCode;
	}

	public int getTypeCode() {
		return typeCode;
	}

	public static MailProtocolType fromTypeCode(int typeCode) {
		return typeCodesMap.get(typeCode);
	}
}
