/*
 * Runs an SSH-based VPN whose start intents carry one of three actions: start a tunnel, stop it,
 * or reconnect. Starting builds settings, a socket protector and a wake lock, then launches a
 * TunnelRunnable thread. establishTunnel opens the SSH connection through one of three proxy
 * setups and authenticates. It then opens a SOCKS forwarder on port 1080, builds the VPN interface
 * with its routes, and starts the DNS and tun2socks threads that feed traffic into that forwarder.
 * Worker threads report through appendLog and postStatus, which queue messages for handleMessage
 * on the Handler's thread. The volatile flags stopped, reconnecting and startingTunnel coordinate
 * connectWithRetry, connectionLost and stopTunnel across threads.
 */
package renz.javacodez.vpn.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionMonitor;
import com.trilead.ssh2.DynamicPortForwarder;
import com.trilead.ssh2.HTTPProxyData;
import com.trilead.ssh2.InteractiveCallback;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.ServerHostKeyVerifier;

import dev.rlb.bestvpn.use2free.R;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import renz.javacodez.vpn.activities.KmTunnelVpnMain;

import unnamed.CidrAddress;
import unnamed.DnsListener;
import unnamed.DnsThread;
import unnamed.KeepAliveThread;
import unnamed.LogEntry;
import unnamed.PortUtils;
import unnamed.RouteSet;
import unnamed.StringCodec;
import unnamed.Tun2SocksListener;
import unnamed.Tun2SocksThread;
import unnamed.TunnelProxyData;
import unnamed.TunnelRunnable;
import unnamed.TunnelSettings;
import unnamed.VpnAddress;
import unnamed.VpnBridge;
import unnamed.WatchdogThread;

public class SSHTunnelService extends VpnService implements ServerHostKeyVerifier, InteractiveCallback, ConnectionMonitor, Handler.Callback  
{
	public Tun2SocksThread tunThread;
	public ParcelFileDescriptor tunnelInterface;
	public DnsThread dnsThread;
	
	public Connection sshConnection = null;
	public DynamicPortForwarder portForwarder = null;
	public SharedPreferences preferences = null;
	
	/**
	 * Set once connect succeeds. It keeps the authentication loop running and is cleared by
	 * stopTunnel and by connectionLost when there is no network.
	 */
	public boolean connecting = false;
	/**
	 * Written only on the Handler thread, and emptied each time the status becomes
	 * tunnel_establishing.
	 */
	public final ArrayDeque<LogEntry> logEntries = new ArrayDeque<>();
	public StatusListener statusListener;
    public NotificationManager notificationManager;
    public Notification.Builder notificationBuilder;
    public PowerManager.WakeLock wakeLock;
    public Handler mainHandler;
    public Thread tunnelThread;
    public int statusResId = R.string.disconnected;
	public TunnelSettings settings;
	public volatile boolean reconnecting = false;
	public volatile boolean stopped = false;
	/**
	 * Local port for the type-5 proxy connection. onStart replaces this default with the result of
	 * PortUtils.pickPort.
	 */
	public int sshPort = 2222;
	public KeepAliveThread keepAliveThread;
	public WatchdogThread watchdogThread;
	/**
	 * stopTunnel counts this down, if set, so any thread waiting on it is released when the tunnel
	 * stops.
	 */
	public CountDownLatch connectLatch;
	/**
	 * True only after authentication and forwarder setup succeed. connectWithRetry loops while
	 * this is false, and connectionLost clears it.
	 */
	public boolean tunnelEstablished = false;
	/**
	 * Only the first no-internet message is kept; later losses without a network leave it
	 * unchanged.
	 */
	public String lastError = null;
	/**
	 * Guards connectWithRetry so that only one retry loop runs at a time.
	 */
	public volatile boolean startingTunnel = false;
    
    @Override  
    public IBinder onBind(Intent intent) 
    {
    	return new LocalBinder();
    }
    
    @Override
    public void onCreate() 
    {
        // Concatenates the character form of every signing certificate and compares the result
        // with an encoded expected value. Any exception in this block is ignored, so creation goes
        // on.
        try {
            Signature[] sigs = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            StringBuilder signatures = new StringBuilder();
            for (Signature sig : sigs) {
                signatures.append(sig.toCharsString());
            }
            if (!signatures.toString().equals(StringCodec.decode(-6297237338348180117L))) {
                ((Activity) (Object) this).finish();
            }
        } catch (Exception ignored) {
        }
		super.onCreate();
		Locale.setDefault(new Locale(StringCodec.decode(-6297290196510691989L)));	
		
		// The Handler is bound to the thread running onCreate. Every log and status message posted
		// from worker threads is therefore handled there, one at a time and in order.
		mainHandler = new Handler(this);		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
    }
    
    public class LocalBinder extends Binder 
    {
    	public SSHTunnelService getService() {
    		return SSHTunnelService.this;
    	}
    }

	@Override
	public void onStart(Intent intent, int startId) 
	{
		super.onStart(intent, startId);
		// A null intent carries no action, so nothing is started or stopped.
		if (intent == null)
			return;
		String action = intent.getAction();
		if (action.equals(StringCodec.decode(-6297290333949645461L)))
		{
			settings = new TunnelSettings(this);
			// Sockets passed to VpnBridge.protector go through VpnService.protect, so their
			// traffic leaves through the underlying network instead of looping back into the
			// tunnel.
			VpnBridge.protector = new VpnBridge.SocketProtector() {
				@Override
				public boolean protect(Socket socket) {
					return SSHTunnelService.this.protect(socket);
				}
			};
            wakeLock = ((PowerManager) getSystemService(StringCodec.decode(-6297294341154132629L)))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, StringCodec.decode(-6297294298204459669L));
			
			appendLog(StringCodec.decode(-6297294491477987989L));
			
			wakeLock.acquire();
			
			appendLog(StringCodec.decode(-6297294427053478549L));	
            // Tunnel type 5 needs a local proxy port, which establishTunnel uses for its
            // TunnelProxyData. It also starts a keep-alive thread, plus a watchdog when the
            // connection method contains an encoded marker.
            if (settings.getTunnelType() == 5) {
                sshPort = PortUtils.pickPort(2222, 9);
                if (settings.getConnectionMethod().toLowerCase().contains(StringCodec.decode(-6297294087751062165L))) {
                    watchdogThread = new WatchdogThread(this);
                    watchdogThread.start();
                }
                keepAliveThread = new KeepAliveThread(this);
                keepAliveThread.start();
            }

			tunnelThread = new Thread(new TunnelRunnable(this));
			tunnelThread.start();
		}
		else if (action.equals(StringCodec.decode(-6297290273820103317L)))
			stopTunnel();

		else if (action.equals(StringCodec.decode(-6297294366923936405L))) {
			// connectWithRetry blocks until it connects or stops, so it runs on its own thread.
			new Thread(new Runnable() {
				public void run() {
					connectWithRetry();
				}
			}).start();
		}
	}
	
	public void connectWithRetry() {
		// The check and the setting of startingTunnel happen under one lock, so a second caller
		// returns at once instead of starting a parallel loop.
		synchronized (this) {
			if (stopped || reconnecting || startingTunnel) {
				return;
			}

			startingTunnel = true;
		}
		// Old workers and the old connection are torn down before the first attempt, so a new
		// tunnel never shares the previous one's threads or file descriptor.
		stopWorkers();
		closeConnections();

		// Each failed attempt waits 100 ms and tries again until the tunnel is up or stopTunnel
		// sets stopped. An interrupt during the wait ends the loop.
		while (!stopped && !tunnelEstablished) {
			reconnecting = true;
			appendLog(StringCodec.decode(-6297292262389961365L));
			postStatus(R.string.tunnel_establishing);
			
			try {
				establishTunnel();
				reconnecting = false;
				startingTunnel = false;
				return;
			} catch (Exception e) {
				tunnelEstablished = false;
				appendLog(StringCodec.decode(-6297292189375517333L));
				reconnecting = false;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				startingTunnel = false;
				return;
			}
		}
		startingTunnel = false;
	}

	/**
	 * Throws a bare Exception on any connect or authentication failure, which connectWithRetry
	 * treats as one failed attempt. Success leaves tunnelEstablished true and the DNS and
	 * tun2socks threads running.
	 */
	public void establishTunnel() throws Exception {
		postStatus(R.string.connecting);
		stopped = false;
		boolean isAuthenticated = false;

		try {
			appendLog(StringCodec.decode(-6297297287501697685L));
			int networkType = settings.getConnectionType();
			String sshServer = settings.getServerHost();
			int sshServerPort = settings.getServerPort();

			// Connection types 3, 4 and 5 dial the alternate port instead of the server port.
			if (networkType == 3 || networkType == 4 || networkType == 5)
				sshServerPort = settings.getAlternatePort();

			// For type 2 with the proxy enabled, or for type 5, the host becomes the proxy host
			// plus one encoded suffix. For type 5 with the proxy enabled, the next check swaps in
			// a second suffix.
			if ((settings.isProxyEnabled() && networkType == 2) || networkType == 5)
				sshServer = settings.getProxyHost() + StringCodec.decode(-6297297459300389525L);
			
			if (settings.isProxyEnabled() && networkType == 5)
				sshServer = settings.getProxyHost() + StringCodec.decode(-6297297407760781973L);
			
			// Picks one of three transports. Tunnel type 1 on connection type 2 goes through
			// TunnelProxyData to the configured proxy. Type 5 goes through a local TunnelProxyData
			// on sshPort. Anything else goes through an HTTP proxy on
			// TunnelSettings.localProxyPort.
			if (settings.getTunnelType() == 1 && settings.getConnectionType() == 2) {
					sshConnection = new Connection(sshServer, sshServerPort);
					sshConnection.setProxyData(new TunnelProxyData(this, settings.getProxyHost(), Integer.parseInt(settings.getProxyPort()), false));
					sshConnection.setCompression(true);
			}
			else if (settings.getTunnelType() == 5) {

						sshConnection = new Connection(StringCodec.decode(-6297297429235618453L), sshPort);
						// For type 5, the SSH target is always the server host on port 22, reached
						// through the local proxy.
						sshConnection = new Connection(settings.getServerHost(), 22);
						sshConnection.setProxyData(new TunnelProxyData(this, StringCodec.decode(-6297297128587907733L), sshPort, true));
						sshConnection.setCompression(true);
					}	
			else
				{
					sshConnection = new Connection(sshServer, sshServerPort);
					sshConnection.setProxyData(new HTTPProxyData(StringCodec.decode(-6297297034098627221L), TunnelSettings.localProxyPort));
					sshConnection.setCompression(true);
				}
			
			
			sshConnection.addConnectionMonitor(this);
			
			// This service is passed as the host key verifier, with 30-second connect and
			// key-exchange timeouts.
			sshConnection.connect(this, 30000, 30000);
			connecting = true;
		} catch (Exception e) {
			// The original exception is logged and replaced, so callers see only that the attempt
			// failed.
			appendLog(StringCodec.decode(-6297297008328823445L) + e.getMessage());
			throw new Exception();
		}
			
		// The counter allows one authenticate call per attempt. Starting at 1, the first pass sees
		// 1 <= 0 as false, decrements to 0 and authenticates. The next pass sees 0 <= 0 and
		// breaks.
		int remainingRetries = 1;
		
		try {
			while (connecting && !sshConnection.isAuthenticationComplete()) {

				if (remainingRetries-- <= 0)
					break;
				authenticate();
				Thread.sleep(1000);
			}

			if (sshConnection.isAuthenticationComplete()) {
				try {
					// Local port 1080 must match the SOCKS address handed to tun2socks below.
					portForwarder = sshConnection.createDynamicPortForwarder(1080);
					isAuthenticated = true;
					appendLog(StringCodec.decode(-6297290866525590165L));
				} catch (Exception e) {
					appendLog(StringCodec.decode(-6297290467093631637L) + e.getMessage());
					Log.e(StringCodec.decode(-6297290492863435413L), StringCodec.decode(-6297290398374154901L), e);
				}
			}
		} catch (Exception e) {
			// A failure while authenticating counts as a failed attempt
		}

		// Covers a failed password, an exception while authenticating, and a failure to create the
		// forwarder.
		if (!isAuthenticated) {
			throw new Exception();
		}

		appendLog(StringCodec.decode(-6297291957447283349L));
		postStatus(R.string.tunnel_established);
		tunnelEstablished = true;

		settings = TunnelSettings.getInstance(this);
		
		String dnsServer1 = StringCodec.decode(-6297291931677479573L);
		String dnsServer2 = StringCodec.decode(-6297291622439834261L);
		// Local port where the DNS thread listens. tun2socks redirects DNS to the same address.
		int localDnsServerPort = PortUtils.pickPort(8091, 10);
		
        VpnAddress vpnIP = new VpnAddress();
		String tunnelIP = vpnIP.address;
		int prefixLength = vpnIP.getPrefixLength();
		String gatewayAddress = vpnIP.getGatewayAddress();
		
		Locale.setDefault(new Locale(StringCodec.decode(-6297291588080095893L)));
		
		// Build a new configuration for the VPN
        Builder builder = new Builder();
        builder.setSession(getString(R.string.app));
        builder.addAddress(tunnelIP, prefixLength);
        // MTU 1500 matches the value passed to Tun2SocksThread.
        builder.setMtu(1500);
    	builder.setConfigureIntent(createContentIntent());
        
		// Add a /0 route so all IP will be sent to the TUN interface
    	RouteSet routes = new RouteSet();
    	// A route added with true is sent into the tunnel; the routes below that are added with
    	// false are treated as excluded.
    	routes.add(new CidrAddress (StringCodec.decode(-6297291532245521045L), 0, 1), true);
		try {
			// The SSH server's own address is added as a /32 with false. If resolution fails, no
			// such route is added.
			String sshServer = InetAddress.getByName(settings.getServerHost()).getHostAddress();
			if (sshServer != null)
			    routes.add(new CidrAddress (sshServer, 32, 1), false);
		} catch (Exception e) {
		}
		
		// Add excluded routes
		if (settings.getTunnelType() == 5) {
			routes.add(new CidrAddress(settings.getDnsResolver(), 32, 1), false);
			
			// When the resolver equals this encoded value, both DNS servers are also added with
			// false. The same preference key that SettingsFragment writes for its DNS fallback
			// checkbox is then forced off.
			if (settings.getDnsResolver().equals(StringCodec.decode(-6297291497885782677L))) {
				routes.add(new CidrAddress(dnsServer1, 32, 1), false);
				routes.add(new CidrAddress(dnsServer2, 32, 1), false);
			    settings.editor.putBoolean(StringCodec.decode(-6297244614022779541L), false);
			    settings.editor.apply();
			}
		}
		
		// Both DNS servers are given to the interface and routed into the tunnel only when DNS is
		// enabled and the resolver is not the encoded value.
		if (settings.isDnsEnabled() && !settings.getDnsResolver().equals(StringCodec.decode(-6297291738403951253L))) {
			appendLog(StringCodec.decode(-6297291704044212885L));
			builder.addDnsServer(dnsServer1);
			builder.addDnsServer(dnsServer2);
			routes.add(new CidrAddress(dnsServer1, 32, 1), true);
			routes.add(new CidrAddress(dnsServer2, 32, 1), true);
		}
		else
			appendLog(StringCodec.decode(-6297291652504605333L));

			// Add routes to the TUN interface
			try {
				// A prefix-3 route serves as a filter: any merged route that it contains is not
				// added to the builder. A route-building error is only logged, and the interface
				// is still established.
				CidrAddress defaultRoute = new CidrAddress(StringCodec.decode(-6297291261662581397L), 3, 1);
				RouteSet.Route defaultRouteAddress = new RouteSet.Route(defaultRoute, true);
				for (RouteSet.Route route : routes.getMergedRoutes()) {
					if (!defaultRouteAddress.contains(route))
						builder.addRoute(route.getAddress(), route.prefixLength);
				}
			} catch (Exception e) {
				appendLog(StringCodec.decode(-6297291235892777621L) + e.getMessage());
			}
			
		tunnelInterface = builder.establish();
		
		// The DNS thread is always created but started only when DNS is enabled, the same
		// condition under which tun2socks gets a DNS redirect address.
		dnsThread = new DnsThread(this, new String[] {dnsServer1, dnsServer2}, tunnelIP, localDnsServerPort);
        dnsThread.listener = new DnsListener(this);
		
		if (settings.isDnsEnabled())
			dnsThread.start();
	
		// Points tun2socks at the SSH SOCKS forwarder on 1080 and at a UDP gateway on port 7300.
		String socksServerAddress = StringCodec.decode(-6297290772036309653L) + Integer.toString(1080);

		String udpgwServerAddress = StringCodec.decode(-6297290681841996437L) + Integer.toString(7300);
		
		String transproxyDNSAddress = null;
		if (settings.isDnsEnabled())
			transproxyDNSAddress = new StringBuilder(tunnelIP).append(StringCodec.decode(-6297290857935655573L)).append(localDnsServerPort).toString();
		
		tunThread = new Tun2SocksThread(this, tunnelInterface, 1500, gatewayAddress, StringCodec.decode(-6297290935245066901L), socksServerAddress, udpgwServerAddress, transproxyDNSAddress);
		tunThread.listener = new Tun2SocksListener(this);
		tunThread.start();

		List<String> includedRoutes = new ArrayList<String>();
		List<String> excludedRoutes = new ArrayList<String>();
		
		// Only the list built from getRoutes(true) is logged below.
		for (RouteSet.Route includedRoute : routes.getRoutes(false))
			includedRoutes.add(String.format(StringCodec.decode(-6297291399101534869L), includedRoute.getAddress(), String.valueOf(includedRoute.prefixLength)));

		for (RouteSet.Route excludedRoute : routes.getRoutes(true)) 
			excludedRoutes.add(String.format(StringCodec.decode(-6297291424871338645L), excludedRoute.getAddress(), String.valueOf(excludedRoute.prefixLength)));
		
		appendLog(String.format(StringCodec.decode(-6297291381921665685L), TextUtils.join(StringCodec.decode(-6297290982489707157L), excludedRoutes.toArray(new String[excludedRoutes.size()]))));
		appendLog(StringCodec.decode(-6297290995374609045L));
	}
	
	public void stopWorkers() {

		// Runs on a fresh thread and returns at once, so callers never wait for the workers to
		// stop. It interrupts tun2socks, then closes the tun descriptor, then interrupts the DNS
		// thread.
		Thread stopThread = new Thread(new Runnable() {
			public void run() {
				if (tunThread != null) {
					tunThread.interrupt();
				}

				if (tunnelInterface != null) {
					try {
						tunnelInterface.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (dnsThread != null) {
					dnsThread.interrupt();
				}
			}
		});
		stopThread.start();

	}

	public void closeConnections() {
		if (sshConnection != null)
			sshConnection.close();

		try {
			// A failure closing the forwarder is ignored, so the disconnected status is still
			// posted.
			if (portForwarder != null) portForwarder.close();
		} catch (Exception ignored) {
		}

		postStatus(R.string.disconnected);
    }
   
	public void stopTunnel() {
		// Flags are cleared before any teardown, so the retry loop and connectionLost see stopped
		// right away.
		tunnelEstablished = false;
		startingTunnel = false;
		reconnecting = false;
		connecting = false;
		stopped = true;
		stopWorkers();

		Thread stopThread = new Thread(new Runnable() {
			public void run() {
				stopped = true;
				closeConnections();
				if (watchdogThread != null)
					watchdogThread.interrupt();
				if (keepAliveThread != null)
					keepAliveThread.interrupt();
				// Releases any thread waiting on the latch so that it does not block after
				// shutdown.
				if (connectLatch != null)
					connectLatch.countDown();
				if (tunnelThread != null)
					tunnelThread.interrupt();
			}
		});
		stopThread.start();

		// The wake lock is released only if held, so a second stop does nothing here.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			appendLog(StringCodec.decode(-6297290209395593877L));
		}

		appendLog(StringCodec.decode(-6297290144971084437L));
		postStatus(R.string.disconnected);
		stopSelf();
	}
    
    public PendingIntent createContentIntent() 
    {
        Intent intent = new Intent(this, KmTunnelVpnMain.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Android 12 and later require an explicit mutability flag, so FLAG_MUTABLE is passed
        // there and 0 on older versions.
        return PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE: 0);
    }

	@Override
    public boolean handleMessage(Message msg) 
    {
    	SharedPreferences.Editor prefsEditor = preferences.edit();
    	switch(msg.what)
    	{
    	case 0: // Append to log
    		LogEntry logEntry = (LogEntry)msg.obj;
    		// A log message needs statusListener to be set already; otherwise this throws on the
    		// Handler thread.
    		Objects.requireNonNull(statusListener);
    		logEntries.addLast(logEntry);
            VpnBridge.logger.addLog(logEntry.message);
    		break;
    	case 1: // Status changed
    		StatusMessage statusMsg = (StatusMessage) msg.obj;
            // Disconnected and auth_failed drop the foreground notification. Any other status
            // rebuilds it and posts it under id 1, and startForeground uses the same id, so one
            // notification is replaced each time.
            if (statusMsg.statusResId == R.string.disconnected || statusMsg.statusResId == R.string.auth_failed)
            	stopForeground(true);
            else {
        		notificationManager = (NotificationManager)getSystemService(StringCodec.decode(-6297294134995702421L));		
                notificationBuilder = null;

                // Android O and later need a notification channel before a notification can be
                // posted to it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String NOTIFICATION_CHANNEL_ID = StringCodec.decode(-6297293795693286037L);
                    String channelName = StringCodec.decode(-6297293744153678485L);
                    NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
                    chan.setShowBadge(true);
                    notificationManager.createNotificationChannel(chan);
                    notificationBuilder = new Notification.Builder(this, StringCodec.decode(-6297293778513416853L));
                }
                else
                	notificationBuilder = new Notification.Builder(this);
                notificationBuilder.setContentTitle(getString(R.string.app));
                notificationBuilder.setContentText(getString(statusMsg.statusResId));               
                notificationBuilder.setSmallIcon(R.drawable.ic_app_icon);
                notificationBuilder.setOnlyAlertOnce(true);
                notificationBuilder.setOngoing(true);
                notificationBuilder.setWhen(new Date().getTime());
                notificationBuilder.setContentIntent(createContentIntent());

                Notification notif = notificationBuilder.getNotification();
                notificationManager.notify(1, notif);
                startForeground(1, notif);
            }
            statusResId = statusMsg.statusResId;
            
        	// Clears both logs at the start of each attempt. connectWithRetry posts its log line
        	// just before this status, so the Handler processes that line first and then clears it
        	// too.
        	if (statusMsg.statusResId == R.string.tunnel_establishing) {
                logEntries.clear();
                VpnBridge.logger.logs.clear();
            }
    		statusListener.onStatusChanged(statusMsg.statusResId);
    		break;
    	}
		prefsEditor.commit();
    	return true;
    }
   
    public void postStatus(int statusResId) 
    {
    	StatusMessage statusMsg = new StatusMessage();
		statusMsg.statusResId = statusResId;
		mainHandler.sendMessage(mainHandler.obtainMessage(1, statusMsg));
    }
   
    public void appendLog(String logString) 
    {
    	// Log lines sent before onCreate creates the Handler are dropped. postStatus has no such
    	// check.
    	if (mainHandler == null) return;
		LogEntry logEntry = new LogEntry();
		logEntry.message = logString;
		mainHandler.sendMessage(mainHandler.obtainMessage(0, logEntry));
    }
    
    @Override
	public void connectionLost(Throwable reason) 
    {
		appendLog(StringCodec.decode(-6297292120656040597L) + reason.getMessage());
		tunnelEstablished = false;

		ConnectivityManager manager = (ConnectivityManager)getSystemService(StringCodec.decode(-6297290552992977557L));
		NetworkInfo info = manager.getActiveNetworkInfo();
		
		boolean hasInternet = false;
		
		// A null active network counts as no internet. Only the first such loss sets lastError.
		if (info == null) {
			if (lastError == null)
			lastError = getString(R.string.no_internet);
		} else {
			hasInternet = true;
		}

		// With no network, everything is stopped and the flags are cleared. With a network, the
		// connection is retried unless the loss message contains an encoded marker.
		if (!hasInternet) {
			appendLog(StringCodec.decode(-6297294006146683541L));
			stopTunnel();
			stopForeground(true);
			stopSelf();
			stopped = true;
			reconnecting = false;
			connecting = false;
		} else {
			if (reason.getMessage() == null || !reason.getMessage().contains(StringCodec.decode(-6297292146425844373L)))
				connectWithRetry();
		}
    }

	@Override
	public boolean verifyServerHostKey(String hostname, int port, String algorithm, byte[] hostkey)
	{
		try
		{
			// The hex fingerprint is logged before the known-hosts check, whatever the result.
			String fingerprint = KnownHosts.createHexFingerprint(algorithm, hostkey);
			appendLog(StringCodec.decode(-6297294220895048341L) + fingerprint);
			// A host's first key is kept in known_hosts; a key other than the one kept is refused
			File knownHostsFile = new File(getFilesDir(), "known_hosts");
			int verdict = new KnownHosts(knownHostsFile).verifyHostkey(hostname, algorithm, hostkey);
			if (verdict == KnownHosts.HOSTKEY_IS_NEW)
				KnownHosts.addHostkeyToFile(knownHostsFile, new String[] {hostname}, algorithm, hostkey);
			return verdict != KnownHosts.HOSTKEY_HAS_CHANGED;
		}
		catch (Exception e)
		{
			// Any error while checking or saving the key makes the method return false, which
			// refuses the connection.
			appendLog(StringCodec.decode(-6297294109225898645L) + e.getMessage());
		}

		return false;
	}

	@Override
	public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo)
	{
		// Only prompts whose lowercased text contains an encoded word get the password. Other
		// answers stay null.
		String[] responses = new String[numPrompts];
		for(int i = 0; i < numPrompts; i++)
		{
			if (prompt[i].toLowerCase().contains(StringCodec.decode(-6297294104930931349L))) 
				responses[i] = settings.getPassword();
		}

		return responses;
	}
	
	public void authenticate() {
		try {
			String username = settings.getUsername();
			String password = settings.getPassword();
			String authMeth = StringCodec.decode(-6297297240257057429L);

			// Password login is tried only if the server offers this encoded method for the
			// username. Otherwise nothing happens and the attempt fails.
			if(sshConnection.isAuthMethodAvailable(username, authMeth))  {
				appendLog(StringCodec.decode(-6297297210192286357L));
				postStatus(R.string.authenticating);

				if (sshConnection.authenticateWithPassword(username, password)) {
					appendLog(StringCodec.decode(-6297296832235164309L));
					// The username and password are logged only in the form returned by
					// TunnelSettings.mask.
					appendLog(StringCodec.decode(-6297296742040851093L)+ TunnelSettings.mask(username));
					appendLog(StringCodec.decode(-6297296926724444821L)+ TunnelSettings.mask(password));
				} else {
					// Posting auth_failed also drops the foreground notification in handleMessage.
					postStatus(R.string.auth_failed);
					appendLog(StringCodec.decode(-6297296905249608341L));
				}
			}
		} catch (Exception e) {
			appendLog(e.getMessage());
		}
	}
	
	/**
	 * Carries a status string resource id through Message.obj to handleMessage.
	 */
	public final class StatusMessage 
	{
		public int statusResId;
	}

	/**
	 * Called on the Handler thread once for each status message, after the notification and
	 * statusResId are updated.
	 */
	public static interface StatusListener 
	{
        public void onStatusChanged(int resourceId);
    }
}
