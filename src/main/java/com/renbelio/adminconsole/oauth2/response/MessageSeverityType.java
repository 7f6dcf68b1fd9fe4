/*
 * Ranks message severities INFO, WARNING and ERROR with codes 1 to 3 and converts codes back
 * through a map built once at class load, and an unknown code such as 0 yields null.
 */
package com.renbelio.adminconsole.oauth2.response;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum MessageSeverityType {
	INFO(1),
	WARNING(2),
	ERROR(3);
	
	private static final Map<Integer, MessageSeverityType> typeCodesMap;

	static {
		typeCodesMap = Arrays
				.asList(MessageSeverityType.values())
				.stream()
				.collect(Collectors.toMap(MessageSeverityType::getTypeCode, Function.identity()));
	}

	private final int typeCode;

	private MessageSeverityType(int typeCode) {
		this.typeCode = typeCode;
	}

	public int getTypeCode() {
		return typeCode;
	}

	public static MessageSeverityType fromTypeCode(int typeCode) {
		return typeCodesMap.get(typeCode);
	}
}
