/*
 * A ScmCommunicationException subtype that carries only a message, letting callers catch it
 * separately.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;

public class SubversionAccessForbiddenException extends ScmCommunicationException
{
   public SubversionAccessForbiddenException( String message )
   {
      super( message );
   }
}
