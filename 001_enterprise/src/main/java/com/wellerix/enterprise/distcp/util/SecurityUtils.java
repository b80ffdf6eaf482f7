package com.wellerix.enterprise.distcp.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.security.token.delegation.DelegationTokenIdentifier;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.SecurityUtil;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;

/**
 * Helpers for moving delegation tokens between clusters and for splitting HA nameservice tokens
 * into per-namenode tokens.
 */
public class SecurityUtils {
  private static final Log LOG = LogFactory.getLog(SecurityUtils.class);

  public static final Text HADOOP_CREDSTORE_PASSWORD = new Text("HADOOP_CREDSTORE_PASSWORD");

  // This is the top-level jobconf key for a Tokens object that
  // contains tokens for accessing a remote cluster.
  private static final Text REMOTE_CLUSTER_TOKENS_KEY =
      new Text("distcp.remote.cluster.tokens.key");

  /**
   * Returns a new list; the per-namenode tokens from each HA token are put in its place and every
   * other token is kept as it is.
   */
  public static Collection<Token<?>> replaceHATokensWithNNTokens(Collection<Token<?>> tokens, Configuration config) throws IOException {
    List<Token<?>> result = new ArrayList<Token<?>>();
    for (Token<?> token : tokens) {
      List<Token<?>> nnTokens = getNNTokensForHAToken(token, config);
      if (nnTokens != null) {
        for (Token<?> nnToken: nnTokens) {
          result.add(nnToken);
        }
      } else {
        result.add(token);
      }
    }
    return result;
  }

  /**
   * Given a delegation token tagged as "ha-" (HA token for NN HA), it
   * returns the equivalent NN tokens (one for each NN in the HA
   * nameservice). Returns null if the input token is not tagged "ha-".
   */
  public static List<Token<?>> getNNTokensForHAToken(Token<?> token, Configuration config) {
    String tokenService = token.getService().toString();
    if (tokenService.startsWith("ha-")){
      Map<String, Map<String, InetSocketAddress>> nnAddrs;
      // The per-nameservice namenode RPC address map comes from a helper chosen by the running
      // version.
      if (VersionChecker.isContextCdhPre60()){
        Cdh52Utils cdh52Utils = Cdh52Utils.getInstance();
        nnAddrs = cdh52Utils.getHaNnRpcAddresses(config);
      }else{
        Cdh60Utils cdh60Utils = Cdh60Utils.getInstance();
        nnAddrs = cdh60Utils.getHaNnRpcAddresses(config);
      }

      String HA_DT_EXTRA_SERVICE_PREFIX = "ha-hdfs:";
      // The nameservice is read from after the fixed "ha-hdfs:" prefix, so "ha-hdfs:ns1" gives
      // "ns1". Other "ha-" prefixes would be cut at the same length.
      String haNameservice = tokenService.substring(HA_DT_EXTRA_SERVICE_PREFIX.length());
      List<Token<?>> result = new ArrayList<Token<?>>();
      // Fails with a NullPointerException if the configuration lists no addresses for this
      // nameservice.
      for (InetSocketAddress singleNNAddr : nnAddrs.get(haNameservice).values()) {
        // Copy the token and point its service at the single namenode
        Token<DelegationTokenIdentifier> nnToken =
            new Token<DelegationTokenIdentifier>((Token<DelegationTokenIdentifier>) token);
        SecurityUtil.setTokenService(nnToken, singleNNAddr);
        result.add(nnToken);
        LOG.info("Mapped delegation token for HA nameservice " + haNameservice +
            " to namenode " + singleNNAddr);
      }
      return result;
    }
    return null;
  }

  public static void storeRemoteClusterCredsInJob(Credentials jobCreds, Credentials remoteClusterCreds) throws IOException {
    // Only one remote cluster's tokens can be stored per job; a second call throws instead of
    // overwriting the first.
    if (jobCreds.getSecretKey(REMOTE_CLUSTER_TOKENS_KEY) != null) {
      throw new IllegalStateException("Job already contains tokens for a remote cluster!");
    }
    ByteArrayOutputStream tokenStream = new ByteArrayOutputStream();
    // All remote tokens are serialized into one secret key, so they travel with the job
    // credentials without being used for the local cluster.
    remoteClusterCreds.writeTokenStorageToStream(new DataOutputStream(tokenStream));
    jobCreds.addSecretKey(REMOTE_CLUSTER_TOKENS_KEY, tokenStream.toByteArray());
  }

  public static void loadRemoteClusterCredsFromJob(Credentials jobCreds, Configuration remoteClusterConf, Configuration localClusterConf) throws IOException {
    LOG.info("Loading remote cluster tokens");
    byte[] tokenBytes = jobCreds.getSecretKey(REMOTE_CLUSTER_TOKENS_KEY);
    // Jobs with no stored remote tokens leave the current user unchanged.
    if( tokenBytes == null){
      return;
    }

    // Put the tokens themselves into the credentials of the current
    // user (so that they can be looked up by the appropriate filesystems).
    // Split any nameservice tokens into the corresponding NN tokens.

    splitHATokensForCurrentUser(localClusterConf);

    Credentials creds = new Credentials();
    creds.readTokenStorageStream(new DataInputStream(new ByteArrayInputStream(tokenBytes)));

    // Remote HA tokens are split using the remote configuration, which is where their nameservice
    // addresses are defined.
    Collection<Token<?>> tokens = replaceHATokensWithNNTokens(creds.getAllTokens(),remoteClusterConf);

    UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
    for (Token<?> t : tokens) {
      ugi.addToken(t);
    }
  }

  private static void splitHATokensForCurrentUser(Configuration conf) {
    LOG.info("Splitting HA tokens");
    AccessControlContext context = AccessController.getContext();
    Subject subject = Subject.getSubject(context);

    Set<Object> tokensSetToModify;
    // Older contexts keep tokens directly in the subject's private credentials, while newer ones
    // keep them inside a Credentials object.
    if( VersionChecker.isContextCdhPre42() ) {
      tokensSetToModify = subject.getPrivateCredentials();

      // Iterate over a typed copy so the subject's credential set can be
      // modified inside the loop.
      for (Token<?> t : subject.getPrivateCredentials(Token.class)) {
        List<Token<?>> nnTokens = getNNTokensForHAToken(t, conf);
        if (nnTokens != null) {
          LOG.info(String.format("Replacing nameservice token for %s with namenode tokens", t.getService()));
          tokensSetToModify.remove(t);
          for (Token<?> nnToken : nnTokens) {
            tokensSetToModify.add(nnToken);
          }
        }
      }
    } else {
      Set<Credentials> credsSet = subject.getPrivateCredentials(Credentials.class);
      // Only the first Credentials object in the subject is changed; with none, nothing happens.
      if( !credsSet.isEmpty() ) {
        Credentials creds = credsSet.iterator().next();

        // Remove HA tokens while iterating and collect the NN tokens,
        // which are added once the iteration is done.
        Iterator<Token<?>> tokensIter = creds.getAllTokens().iterator();
        List<Token<?>> newTokens = new ArrayList<>();
        while (tokensIter.hasNext()) {
          Token<?> t = tokensIter.next();
          List<Token<?>> nnTokens = getNNTokensForHAToken(t, conf);
          if (nnTokens != null) {
            LOG.info(String.format("Replacing nameservice token for %s with namenode tokens", t.getService()));
            tokensIter.remove();
            for (Token<?> nnToken : nnTokens) {
              newTokens.add(nnToken);
            }
          }
        }
        // Add all NN tokens to the original creds in the Subject
        for( Token<?> t : newTokens ){
          creds.addToken(t.getService(), t);
        }
      }
    }
  }

  /**
   * Sets the JCEKS password for the JCEKS file with credentials
   */
  public static void setCredPassword(Credentials credentials, Configuration conf) throws IOException {
    // Without a stored password nothing is set and the keystore provider keeps its default
    // password lookup.
    byte[] jceksPass = credentials.getSecretKey(HADOOP_CREDSTORE_PASSWORD);

    if (jceksPass == null) {
      // No JCEKS password in the credentials
      return;
    }

    // We'll use this class loader to add the password file's folder to its path
    CredentialClassLoader credLoader = CredentialClassLoader.getInstance();

    Method method;
    try {
      // addURL is reached by reflection so the temp folder can be added to the credential class
      // loader's path.
      method = CredentialClassLoader.class.getDeclaredMethod("addURL", URL.class);

      // set the method accessible
      method.setAccessible(true);
    } catch (Throwable t) {
      throw new IOException("Error, could not add URL to system classloader");
    }

    // create temporary file in a new folder that only the owner can read, since that folder
    // goes on the class loader path
    File tempDir = Files.createTempDirectory("pass").toFile();
    tempDir.deleteOnExit();
    File tempFile = File.createTempFile("pass", ".txt", tempDir);

    // set file to be deleted on exit
    tempFile.deleteOnExit();

    // initialize the file writer
    FileWriter writer = new FileWriter(tempFile);

    // disallow everyone from reading the file
    tempFile.setReadable(false, false);

    // allow the owner to read the file
    tempFile.setReadable(true);

    // The bytes are decoded with the platform default charset.
    writer.write(new String(jceksPass));

    // close writer, forcing flush, and have readable file
    writer.close();

    // The folder, not the file, is added to the class loader path, so the file can then be found
    // as a resource by its bare name.
    URL passDir = tempFile.getParentFile().toURI().toURL();

    try {
      // add the URL
      method.invoke(credLoader, new Object[]{passDir});

      // set class loader to the credential class loader
      Thread.currentThread().setContextClassLoader(credLoader);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e);
    }

    // Only the file name is stored; it resolves through the class loader path added above.
    conf.set("hadoop.security.credstore.java-keystore-provider.password-file", tempFile.getName());
  }

}
