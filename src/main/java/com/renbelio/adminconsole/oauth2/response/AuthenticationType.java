/*
 * Maps authentication kinds to integer codes and back through a map built once at class load.
 * fromTypeCode returns null for a code with no constant, e.g. 3.
 */
package com.renbelio.adminconsole.oauth2.response;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum AuthenticationType {
	BASIC(1),
	OAUTH2(2);
	
	private static final Map<Integer, AuthenticationType> typeCodesMap;

	static {
		typeCodesMap = Arrays
				.asList(AuthenticationType.values())
				.stream()
				.collect(Collectors.toMap(AuthenticationType::getTypeCode, Function.identity()));
	}

	private final int typeCode;

	private AuthenticationType(int typeCode) {
		this.typeCode = typeCode;
	}

	public int getTypeCode() {
		return typeCode;
	}

	public static AuthenticationType fromTypeCode(int typeCode) {
		return typeCodesMap.get(typeCode);
	}
}
