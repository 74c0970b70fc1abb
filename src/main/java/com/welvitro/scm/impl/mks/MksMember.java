/*
 * Describes one member file of a project and derives both of its locations in the constructor. The
 * server path is the member joined with '/' to the parent of the project path. The local file is
 * an explicit path made absolute, or else the member joined to the sandbox's parent. A
 * configuration path, once set, overrides the project in getProject, and the two is* checks
 * classify that result by a leading "#".
 */
package com.welvitro.scm.impl.mks;

import com.welvitro.util.PathUtils;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class MksMember
{
    public MksMember(String member, String project)
    {
        this(member, project, null, null);
    }

    public MksMember(String member, String project, File localPath, String sandbox)
    {
        this.member = member;
        this.project = project;
        this.sandbox = sandbox;
        this.serverPath = PathUtils.joinPaths(PathUtils.getParentPath(project), member, '/');
        // An explicit local path wins over the sandbox. With neither given, localPath is null,
        // which the two-argument constructor always produces.
        if(localPath != null)
        {
            this.localPath = localPath.getAbsoluteFile();
        }
        else if(sandbox != null)
        {
            String path = PathUtils.joinPaths(PathUtils.getParentPath(sandbox), member, File.separatorChar);
            this.localPath = new File(path);
        }
        else
        {
            this.localPath = null;
        }

    }

    public String getProject()
    {
        // A non-empty configPath takes the place of the project path, so the result of every
        // caller, including the two checks below, changes once setConfigPath is called.
        return StringUtils.defaultIfEmpty(this.configPath, this.project);
    }

    public String getSandbox()
    {
        return this.sandbox;
    }

    public String getMember()
    {
        return this.member;
    }

    public void setConfigPath(String configPath)
    {
        this.configPath = configPath;
    }

    public void setVariant(String variant)
    {
        this.variant = variant;
    }

    public String getVariant()
    {
        return this.variant;
    }

    public String getServerPath()
    {
        return this.serverPath;
    }

    public File getLocalPath()
    {
        return this.localPath;
    }

    /**
     * This and the next check are never both true, and both are false when the project path is
     * null or empty.
     */
    public boolean isProjectFlatPath()
    {
        String projectPath = this.getProject();
        return StringUtils.isNotEmpty(projectPath) && !projectPath.startsWith("#");
    }

    public boolean isProjectSourceConfigurationPath()
    {
        String projectPath = this.getProject();
        return StringUtils.isNotEmpty(projectPath) && projectPath.startsWith("#");
    }

    @Override
    public String toString()
    {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    private final String member;
    private final String project;
    private final String sandbox;
    private final String serverPath;
    private final File localPath;
    private String variant;
    /**
     * Empty or null means unset, because getProject falls back to project in either case.
     */
    private String configPath;
}
