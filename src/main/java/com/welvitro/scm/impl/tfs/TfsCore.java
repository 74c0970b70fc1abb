/*
 * Downloads the content of one file from a shelveset through the TFS Java SDK rather than the
 * command line. A static initializer first points the SDK's native-library property at a 'native'
 * folder under the SDK classes' location, unless the property is already set. getShelvesetContent
 * then connects to the configured server with default or username/password credentials and queries
 * the named shelveset owned by the configured user. It picks the pending change whose server path
 * matches, downloads it to a temporary file and returns its bytes.
 */
package com.welvitro.scm.impl.tfs;

import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.PendingChange;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.PendingSet;
import com.microsoft.tfs.core.httpclient.Credentials;
import com.microsoft.tfs.core.httpclient.DefaultNTCredentials;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.microsoft.tfs.core.util.CredentialsUtils;
import com.welvitro.CollabClientRuntimeException;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

public final class TfsCore {
    private static final Log log = LogFactory.getLog( TfsCore.class );
    private static final String TFS_NATIVE_DIRECTORY_PROPERTY = "com.microsoft.tfs.jni.native.base-directory";
    static {
        
        // Set native base directory if not already set
        if(StringUtils.isEmpty(System.getProperty(TFS_NATIVE_DIRECTORY_PROPERTY))){
            // The location is the code source holding the SDK Credentials class, and the native
            // folder is taken as its file path joined with the platform separator and 'native'.
            URL url = Credentials.class.getProtectionDomain().getCodeSource().getLocation();
            try{
                File file = new File(url.toURI());
                String nativeLocation = file.getPath() + SystemUtils.FILE_SEPARATOR + "native";
                System.setProperty(TFS_NATIVE_DIRECTORY_PROPERTY, nativeLocation);
            }
            catch( URISyntaxException e ){
                // A location that is not a valid URI makes class initialization fail with a
                // runtime exception.
                throw new CollabClientRuntimeException("System property \"" + TFS_NATIVE_DIRECTORY_PROPERTY + "\" could not be set", e);
            }
        } 
    }
    
    private TfsCore(){}
    
    public static byte[] getShelvesetContent( TfsClientConfiguration clientConfig, String versionSpec, String version,
            IProgressMonitor monitor ) throws ScmCommunicationException
    {
        
        log.debug( "Getting contents for version " + version + " from server " + clientConfig.getConnection().getServerSpec() + " and user " + clientConfig.user );
        
        URI serverURI;
        try
        {
            // The server spec must parse as a URI; a syntax error becomes a communication
            // exception.
            serverURI = new URI( clientConfig.getConnection().getServerSpec() );
        }
        catch( URISyntaxException e )
        {
            throw new ScmCommunicationException( e );
        }
        
        Credentials credentials;
        
        // In the case that we weren't given a username for the user connecting, use the default credentials
        if( StringUtils.isEmpty( clientConfig.user ) )
        {
            log.debug( "No user found, using default credentials" );
            
            // Without a user name, the SDK must support default credentials on this platform, or
            // the call fails before any connection is made.
            if( !CredentialsUtils.supportsDefaultCredentials() )
            {
                throw new ScmCommunicationException( "Credentials Error: No username given and default credentials are not supported. Please set your TFS username and password" );
            }
            
            credentials = new DefaultNTCredentials();
            
        }
        else
        {
            credentials = new UsernamePasswordCredentials( clientConfig.user, clientConfig.passwd );
            log.debug( "Successfully created UsernamePassword credential" );
        } 
        
        TFSTeamProjectCollection projectCollection = new TFSTeamProjectCollection( serverURI, credentials );
        PendingChange changeToUpload = null;
        
        VersionControlClient client = projectCollection.getVersionControlClient();
        
        // The shelveset name comes from the version argument, and its owner is the configured user
        // name.
        PendingSet[] shelveset = client.queryShelvedChanges( version, clientConfig.getUserName(), null, true, null );
        
        if( shelveset.length == 0 ){
            throw new ScmCommunicationException( "No pending changes found for shelveset '" + versionSpec + "', shelveset may not exist" );
        }
        
        // Only the first pending set returned is searched.
        PendingChange[] changes = shelveset[0].getPendingChanges();
        
        // The loop does not stop at a match, so if several changes share the server path the last
        // one is used. versionSpec is compared exactly, including case.
        for(PendingChange change:changes){
            if(versionSpec.equals( change.getServerItem() )){
                changeToUpload = change;
            }
        }
        
        if( changeToUpload == null ){
            throw new ScmCommunicationException( "No pending change found for '" + versionSpec + "' in shelveset" );
        }
        
        // The download goes to a temporary file that is removed once it is read.
        File tempFile = changeToUpload.downloadShelvedFileToTempLocation( client, "tmp.txt" );
        
        try {
            return FileUtils.readFileToByteArray( tempFile ); 
        }
        catch( IOException e )
        {
            throw new ScmCommunicationException( e );
        }
        finally
        {
            // Runs after both a successful and a failed read.
            tempFile.delete();
        }
    }
    
}
