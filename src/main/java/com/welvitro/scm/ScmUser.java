package com.welvitro.scm;

/**
 * a user
 *
 */
public class ScmUser
{
    private String login;
    private String fullName;
    private String email;

    public ScmUser()
    {
    }

    @Override
    public String toString()
    {
        // The result reads "login (Full Name) <email>", and each suffix appears only when its field
        // is non-null. A login that was never set reads "null".
        StringBuffer result = new StringBuffer( String.valueOf( getLogin() ) );

        if( getFullName() != null )
        {
            result.append( " (" + getFullName() + ")" );
        }

        if( getEmail() != null )
        {
            result.append( " <" + getEmail() + ">" );
        }

        return result.toString();
    }


    final public String getEmail()
    {
        return email;
    }

    final public void setEmail( String email )
    {
        this.email = email;
    }

    final public String getFullName()
    {
        return fullName;
    }

    final public void setFullName( String fullName )
    {
        this.fullName = fullName;
    }

    final public String getLogin()
    {
        return login;
    }

    final public void setLogin( String login )
    {
        this.login = login;
    }
}
