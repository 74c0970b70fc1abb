package com.welvitro.util;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;

/**
 * URL checks.
 */
public class URIUtils {

	/** Refuses a URL that is not http or https or has no host. */
	public static void validateUrl(URL url) throws MalformedURLException {
		if (!"http".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(url.getProtocol())) {
			throw new MalformedURLException("URL must start with http:// or https://: " + url);
		}
		if (StringUtils.isEmpty(url.getHost())) {
			throw new MalformedURLException("URL has no host: " + url);
		}
	}
}
