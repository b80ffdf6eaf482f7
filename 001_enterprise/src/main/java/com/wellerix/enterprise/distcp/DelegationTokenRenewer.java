package com.wellerix.enterprise.distcp;

import com.wellerix.enterprise.distcp.util.Cdh41Utils;
import com.wellerix.enterprise.distcp.util.VersionChecker;
import com.google.common.annotations.VisibleForTesting;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.security.TokenCache;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;

import sun.security.krb5.KrbException;
import sun.security.krb5.PrincipalName;
import sun.security.krb5.RealmException;

/**
 * Renews delegation tokens and kerberos ticket periodically. A timer task is scheduled
 * for each delegation token and kerberos ticket based on its existing expiry time.
 * Once renewed, it is rescheduled based on new expiry time.
 */
public class DelegationTokenRenewer {

  private static final Log LOG = LogFactory.getLog(DelegationTokenRenewer.class);

  /** Kind of HDFS delegation tokens. */
  public static final Text HDFS_DELEGATION_KIND = new Text("HDFS_DELEGATION_TOKEN");
  public static final String SCHEME = "hdfs";

  /** timer for ticket and delegation token renewal. */
  @VisibleForTesting
  Timer renewalTimer;

  /** map of delegation tokens which have to be renewed periodically. */
  @VisibleForTesting
  ConcurrentMap<Token<?>, DelegationTokenToRenew> allTokens = new ConcurrentHashMap<Token<?>, DelegationTokenToRenew>();

  /** source user. */
  private volatile UserGroupInformation ugi;
  private String ticketCache;
  private String principal;
  private String proxyUser;
  private boolean useWebHdfs;

  // timer task for kerberos ticket renewal
  @VisibleForTesting
  TicketRenewalTimerTask ticketRenewaltask;

  public DelegationTokenRenewer() {
    renewalTimer = new Timer(true);
  }

  /**
   * Stops kerberos ticket and delegation tokens renewal
   */
  public void stop() {
    if (renewalTimer != null) {
      renewalTimer.cancel();
    }
    allTokens.clear();
  }

  /**
   * Removing failed token from the list
   */
  private void removeFailedDelegationToken(DelegationTokenToRenew t) {
    allTokens.remove(t.token);
    t.cancelTimer();
  }

  /**
   * Timer task for delegation token renewal
   */
  @VisibleForTesting
  class TokenRenewalTimerTask extends TimerTask {
    private DelegationTokenToRenew dttr;
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    TokenRenewalTimerTask(DelegationTokenToRenew t) {
      dttr = t;
    }

    @Override
    public void run() {
      if (cancelled.get()) {
        return;
      }
      try {
        if (!dttr.isTimerCancelled()) {
          renewToken(dttr);
          setTimerForTokenRenewal(dttr);
        } else {
          LOG.info("The token was removed already. Token = [" + dttr + "]");
        }
      } catch (Exception e) {
        LOG.error("Exception renewing token" + dttr + ". Not rescheduled", e);
        removeFailedDelegationToken(dttr);
      }
    }

    @Override
    public boolean cancel() {
      cancelled.set(true);
      return super.cancel();
    }
  }

  /**
   * Timer task for kerberos ticket renewal
   */
  @VisibleForTesting
  class TicketRenewalTimerTask extends TimerTask {
    @VisibleForTesting
    AtomicBoolean cancelled = new AtomicBoolean(false);

    @Override
    public void run() {
      if (cancelled.get()) {
        return;
      }
      try {
        renewTicketCache();
        // Schedule ticket cache renewal
        setTimerForTicketRenewal();
      } catch (Exception e) {
        LOG.error("Exception renewing ticket cache for user " + principal + ". Not rescheduled", e);
        cancel();
      }
    }

    @Override
    public boolean cancel() {
      cancelled.set(true);
      return super.cancel();
    }
  }

  /**
   * A delegation token together with its renewal state
   */
  @VisibleForTesting
  static class DelegationTokenToRenew {
    public final Token<?> token;
    public final Configuration conf;
    public long expirationDate;
    public TokenRenewalTimerTask timerTask;

    public DelegationTokenToRenew(
        Token<?> token, Configuration conf, long expirationDate) {
      this.token = token;
      this.conf = conf;
      this.expirationDate = expirationDate;
      this.timerTask = null;
    }

    public void setTimerTask(TokenRenewalTimerTask tTask) {
      timerTask = tTask;
    }

    @VisibleForTesting
    public void cancelTimer() {
      if (timerTask != null)
        timerTask.cancel();
    }

    @VisibleForTesting
    public boolean isTimerCancelled() {
      return timerTask != null && timerTask.cancelled.get();
    }

    @Override
    public String toString() {
      return token + ";exp=" + expirationDate;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }
      return (obj instanceof DelegationTokenToRenew) &&
          token.equals(((DelegationTokenToRenew) obj).token);
    }

    @Override
    public int hashCode() {
      return token.hashCode();
    }
  }

  /**
   * Add a list of delegation tokens to {@link DelegationTokenRenewer#allTokens} and schedules the timers
   * for these tokens.
   */
  @VisibleForTesting
  void submitTokensForRenewal(final Configuration conf,
      UserGroupInformation ugi, Credentials cred) throws IOException, InterruptedException {
    if (cred == null) {
      return;
    }
    Collection<Token<?>> tokens = cred.getAllTokens();
    long now = System.currentTimeMillis();

    Set<DelegationTokenToRenew> tokenList = new HashSet<DelegationTokenToRenew>();
    for (Token<?> token : tokens) {
      // ignore tokens that are not managed
      if (token.isManaged()) {
        DelegationTokenToRenew dttr = allTokens.get(token);
        // first time we see the token
        if (dttr == null) {
          dttr = new DelegationTokenToRenew(token, conf, now);
          try {
            renewToken(dttr);
          } catch (IOException ioe) {
            throw new IOException("Failed to renew token: " + dttr.token, ioe);
          }
        }
        tokenList.add(dttr);
      } else {
        LOG.info("Not scheduling token ["+token+"] for renewal as it is not managed");
      }
    }
    if (!tokenList.isEmpty()) {
      for (DelegationTokenToRenew dttr : tokenList) {
        DelegationTokenToRenew currentDtr =
            allTokens.putIfAbsent(dttr.token, dttr);
        // We only schedule a task for a token that is not found in the
        // dttr list.
        if (currentDtr == null) {
          setTimerForTokenRenewal(dttr);
        }
      }
    }
  }

  @VisibleForTesting
  void setTimerForTokenRenewal(DelegationTokenToRenew dttr)
      throws IOException {
    // calculate timer time
    long renewAt = getRenewTime(dttr.expirationDate);
    TokenRenewalTimerTask tTask = new TokenRenewalTimerTask(dttr);
    dttr.setTimerTask(tTask); // keep reference to the timer

    renewalTimer.schedule(dttr.timerTask, new Date(renewAt));
    LOG.info("Renew " + dttr + " at " + renewAt + " ms");
  }

  @VisibleForTesting
  boolean renewToken(final DelegationTokenToRenew dttr) throws IOException {
    // Renew the token as the saved source user
    try {
      dttr.expirationDate = ugi.doAs(new PrivilegedExceptionAction<Long>() {
        @Override
        public Long run() throws Exception {
          return dttr.token.renew(dttr.conf);
        }
      });
    } catch (InterruptedException e) {
      LOG.error(e.getMessage(), e);
      throw new IOException(e);
    }
    LOG.info("Renewed delegation-token= [" + dttr + "]");
    return true;
  }

  /**
   * Setup timer for kerberos ticket renewal. The ticket is read from the ticketCache and
   * the renewal is scheduled after nine tenths of its remaining lifetime.
   */
  @VisibleForTesting
  void setTimerForTicketRenewal() {
    if (sourceClusterNotKerberized()) {
      LOG.info("Not setting up timer for ticket renewal as either ticketCache is null or " +
          "Kerberos security is not enabled");
      return;
    }
    try {
      sun.security.krb5.Credentials credentials = getCredentialsFromCache();
      Date endTime = credentials.getEndTime();
      if (endTime == null) {
        LOG.info("Not setting up timer for ticket renewal as ticket does not have end time");
        return;
      }
      long renewAt = getRenewTime(endTime.getTime());
      Date renewTill = credentials.getRenewTill();
      // In case ticket renewable time ends before the ticket expires, no renewal is scheduled
      if (renewTill != null && renewTill.getTime() < endTime.getTime()) {
        LOG.warn("Not setting up timer for ticket renewal as ticket renewable time left is less than its expiration time");
        LOG.warn("Replication will fail if it does not complete before " +
            (endTime.getTime() - System.currentTimeMillis()) + "ms. If it fails, " +
            "you can either restart the replication or increase peer cluster's ticket renewable lifetime in order for replication to succeed");
        return;
      }

      ticketRenewaltask = new TicketRenewalTimerTask();
      renewalTimer.schedule(ticketRenewaltask, new Date(renewAt));
      LOG.info("Renew kerberos ticket for user " + principal + " at " + renewAt + " ms");
    } catch (Exception e) {
      LOG.error("Setting up timer for ticket renewal for user " + principal + " failed", e);
    }
  }

  private long getRenewTime(long expirationTime) {
    long expiresIn = expirationTime - System.currentTimeMillis();
    return expirationTime - (expiresIn/10);
  }

  @VisibleForTesting
  boolean sourceClusterNotKerberized() {
    UserGroupInformation user = ugi.getRealUser() != null ? ugi.getRealUser() : ugi;
    return ticketCache == null || !UserGroupInformation.isSecurityEnabled()
        || user.getAuthenticationMethod() != UserGroupInformation.AuthenticationMethod.KERBEROS;
  }

  @VisibleForTesting
  sun.security.krb5.Credentials getCredentialsFromCache() throws RealmException, KrbException, IOException{
    PrincipalName principalName = new PrincipalName(principal, PrincipalName.KRB_NT_PRINCIPAL);
    return sun.security.krb5.Credentials.acquireTGTFromCache(principalName, ticketCache);
  }

  @VisibleForTesting
  boolean renewTicketCache() {
    if (StringUtils.isEmpty(ticketCache)) {
      return false;
    }
    LOG.info("Renewing kerberos ticket for user " + principal);
    Process process = null;

    try {
      ProcessBuilder processBuilder = new ProcessBuilder("kinit", "-R", "-c", ticketCache);
      processBuilder.inheritIO();
      process = processBuilder.start();

      if (process.waitFor() != 0) {
        BufferedReader buf = null;
        LOG.error("Ticket Cache renewal failed: ");
        try {
          buf = new BufferedReader(new InputStreamReader(process.getErrorStream()));

          String line;
          while ((line = buf.readLine()) != null) {
            LOG.error(line);
          }
        } finally {
          if (buf != null) {
            buf.close();
          }
        }
      } else {
        // refresh ugi object
        ugi = DelegationTokenRenewer.getSourceUser(ticketCache, principal, proxyUser, useWebHdfs);
      }
    } catch (IOException e) {
      LOG.error("Ticket Cache renewal failed", e);
      return false;
    } catch (InterruptedException e) {
      LOG.error("Ticket Cache renewal failed", e);
      return false;
    } finally {
      if (process != null) {
        process.destroy();
      }
    }
    return true;
  }

  // Method to obtain and submit delegation tokens for renewal
  public void createDelegationTokens(Configuration config, UserGroupInformation ugi, List<Path> paths, Credentials credentials,
      String ticketCache, String principal, String proxyUser, boolean useWebHdfs) throws IOException, InterruptedException {
    this.ticketCache = ticketCache;
    this.principal = principal;
    this.proxyUser = proxyUser;
    this.useWebHdfs = useWebHdfs;

    // need to save ugi as well to be able to run as that user directly
    this.ugi = ugi;
    obtainDelegationTokens(config, ugi, credentials, paths);

    // Setup timers for delegation tokens and kerberos ticket renewals
    try {
      submitTokensForRenewal(config, ugi, credentials);
      setTimerForTicketRenewal();
    } catch (Exception e) {
      LOG.error("Unable to schedule tokens for renewal: ", e);
    }
  }

  // Obtain delegation tokens for the namenodes of the given paths
  private void obtainDelegationTokens(final Configuration config, UserGroupInformation ugi, final Credentials credentials, List<Path> paths) throws IOException, InterruptedException {
    final Path[] pathsArr = paths.toArray(new Path[paths.size()]);
    ugi.doAs(new PrivilegedExceptionAction<Object>() {
      @Override
      public Object run() throws Exception {
        TokenCache.obtainTokensForNamenodes(credentials, pathsArr, config);
        return null;
      }
    });
  }

  public static UserGroupInformation getSourceUser(final String ticketCache,
    final String principal, String proxyUser, final boolean useWebHdfs) throws IOException {
    UserGroupInformation ugi;
    // The real user is used only for webhdfs in a pre CDH 5 context; otherwise the
    // user from the ticket cache is wrapped in the proxy user, if one is given.
    boolean useRealUser = useWebHdfs && VersionChecker.isContextCdhPre50();
    if (ticketCache != null) {
      ugi = Cdh41Utils.getUGIFromTicketCache(ticketCache, principal);
      if (!useRealUser && proxyUser != null) {
        ugi = UserGroupInformation.createProxyUser(proxyUser, ugi);
      }
    } else {
      ugi = UserGroupInformation.getCurrentUser();
      if (useRealUser && ugi.getRealUser() != null) {
        ugi = ugi.getRealUser();
      }
    }
    return ugi;
  }
}
