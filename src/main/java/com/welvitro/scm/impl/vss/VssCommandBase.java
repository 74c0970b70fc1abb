/*
 * Base class for VSS command lines. getArgs starts every command with the executable from the
 * client configuration, followed by the command name. getStandardOptions supplies the no-prompt
 * flag and the login for subclasses to append.
 */
package com.welvitro.scm.impl.vss;

import com.welvitro.scm.impl.common.CommandLineBase;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class VssCommandBase extends CommandLineBase {
	private final String command;

	public VssCommandBase(VssClientConfiguration clientConfig, String command) {
		super(clientConfig);
		this.command = command;
	}

	@Override
	public VssClientConfiguration getClientConfiguration() {
		return (VssClientConfiguration) super.getClientConfiguration();
	}

	@Override
	public List<String> getArgs() {
		List<String> args = new ArrayList<String>();

		args.add(getClientConfiguration().getExe());
		args.add(command);

		return args;
	}

	protected List<String> getStandardOptions(String overrideLogin) {
		List<String> options = new ArrayList<String>();
		options.add("-i-"); // disable user prompting

		// An override is added verbatim, so it must carry its own "-y" prefix. Otherwise the login
		// becomes, for example, "-ybob,pw", and nothing is added when there is no user.
		if (StringUtils.isNotEmpty(overrideLogin)) {
			options.add(overrideLogin);
		} else {
			String login = getClientConfiguration().getLogin();
			if (StringUtils.isNotEmpty(login)){
				options.add("-y" + login);
			}
		}

		return options;
	}

	public String getExe() {
		return "ssdiff.exe";
	}

	/**
	 * Returns true only for text starting with '-' or '/'; null and empty strings return false.
	 */
	public static boolean isOption(String arg) {
		if (StringUtils.isNotEmpty(arg)) {
			char ch = arg.charAt(0);
			if (ch == '-' || ch == '/') {
				return true;
			}
		}
		return false;
	}

}
