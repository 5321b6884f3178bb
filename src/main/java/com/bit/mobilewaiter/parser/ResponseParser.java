/*
 * Base for parsers that fill a shared Model. After parsing, it copies the inherited serverDateTime
 * into that model.
 */
package com.bit.mobilewaiter.parser;

import bit.lib.parser.BitResponseParser;

import com.bit.mobilewaiter.mvc.Model;

public abstract class ResponseParser extends BitResponseParser {
	protected Model model;
	
	public ResponseParser(Model model) {
		this.model = model;
	}
	
	@Override
	protected void afterParseLoadResponse() {
		model.setServerDateTime(serverDateTime);
	}
}
