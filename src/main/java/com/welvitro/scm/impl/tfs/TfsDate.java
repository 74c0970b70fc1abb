/*
 * Parses TFS date-time text through DateTimeParser. parse reuses one shared static parser, while
 * testParse builds a fresh parser on each call.
 */
package com.welvitro.scm.impl.tfs;

import com.welvitro.scm.impl.common.DateTimeParser;

import java.util.Date;

public final class TfsDate {
    private TfsDate(){
        
    }
    private final static DateTimeParser PARSER = new DateTimeParser();

    public static Date parse( String dateTimeStr ) {
      return PARSER.parse( dateTimeStr );
    }
    
    static Date testParse( String dateTimeStr) {
        return (new DateTimeParser()).parse(dateTimeStr);
    }
}
