/*
 * Copies MKS host, port, user and password out of the options once, at construction, into final
 * fields. The connection name is derived from host and port on each call.
 */
package com.welvitro.scm.impl.mks;

import com.welvitro.beans.IScmOptions;
import com.welvitro.util.NumberUtils;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class MksConnectionParms
{
    private final String host;
    private final int port;
    private final String user;
    private final transient String password;

    public MksConnectionParms(IScmOptions scmOptions)
    {
        host = scmOptions.getMksHost();
        // The port text is parsed with 0 passed as the default value.
        port = NumberUtils.parseInteger(scmOptions.getMksPort(), 0);
        user = scmOptions.getMksUser();
        password = scmOptions.getMksPasswd();
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public String getUser()
    {
        return user;
    }

    public String getPassword()
    {
        return password;
    }

    public String getConnectionName()
    {
        return MksUtils.createConnectionName(host, port);
    }

    @Override
    public String toString()
    {
        // Passing false for transients leaves the transient password out of this multi-line
        // output.
        return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE, false);
    }
}
