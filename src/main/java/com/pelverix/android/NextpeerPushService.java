/*
 * Keeps an MQTT connection to the push server from a background service. Intents carrying START,
 * STOP, KEEPALIVE or RECONNECT actions arrive through onStartCommand, while disconnecting and the
 * reconnect loop run as posts on one HandlerThread, so they execute in the order posted.
 * scheduleReconnect builds a client id from the session's facebookUserId and a stored push
 * version, registering listeners and giving up for now when either is missing, then retries
 * connectClient with backoff. Once connected, a repeating RTC_WAKEUP alarm sends the service
 * KEEPALIVE intents; a failed keep-alive stops and reconnects. Incoming payloads are decrypted
 * with the key from GamePreferences.readPsk and shown as notifications when they have text.
 */
package com.pelverix.android;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

public final class NextpeerPushService extends Service implements MqttCallback {
	
	/**
	 * Maps to the MQTT QoS integers 0 to 2; the keep-alive publish uses Level0, at most once
	 * delivery.
	 */
	private static enum QualityOfService {
        Level0(0), Level1(1), Level2(2);
        
        private final int value;

        QualityOfService(int value) {
                this.value = value;
        }
        
        public final int getValue() {
                return value;
        }
	}

	private static enum Action {
            START,
            STOP,
            KEEPALIVE,
            RECONNECT,
            UNKNOWN;
            
            /**
             * valueOf throws for unknown names and for a null name (an intent with no action), and
             * both cases map to UNKNOWN.
             */
            public static Action getByName(String name) {
                    try {
                            return valueOf(name);
                    } catch (Exception ex) {
                            return UNKNOWN;
                    }
            }
	}
	
    /**
     * Set true only after connect returns and false in disconnectClient; isClientConnected also
     * asks the client itself, so a dropped socket counts as disconnected even while this is true.
     */
    private volatile boolean connected;

    /**
     * One-byte payload published unchanged on every keep-alive.
     */
    private static final byte[] keepAlivePayload = new byte[1];
    
    /**
     * File persistence in the cache dir, or in-memory persistence if that cannot be created.
     */
    private MqttClientPersistence dataStore;

    MqttClient mqttClient;
    private MqttTopic keepAliveTopic;    
    
    private PushMessageDecoder messageDecoder;
    
    private Handler handler;
    
    private AlarmManager alarmManager;
    
    ConnectivityManager connectivityManager;
    
    UserRegistrationListener registrationListener = new UserRegistrationListener();
    UserSessionListener sessionListener = new UserSessionListener();
    
    /**
     * Refreshed from the session on each reconnect attempt.
     */
    String facebookUserId = null;
    
    /**
     * Stays null until a stored value is found; it is never cleared in this class.
     */
    Integer pushVersion = null;

	/**
	 * Zero means no keep-alive has been attempted yet, which makes keepAliveIfDue send at once.
	 */
	private long lastKeepAliveTime = 0;
    
    /**
     * Waits for user registration: on success it unregisters itself and retries scheduleReconnect.
     * Failure is ignored, so the listener stays registered for a later success.
     */
    private final class UserRegistrationListener implements UserSession.RegistrationListener {

		@Override
		public void onRegisterUserFailed(ServiceCallback.ErrorType errorType) {
			
		}

		@Override
		public void onRegisterUserSuccessfully(Boolean success) {
			this.unregister();
			NextpeerPushService.this.scheduleReconnect();		
		}
    	
    	public void register() {
			UserSession userSession = UserSession.getInstance();
			if (userSession != null) {
				userSession.addRegistrationListener(this);
			}
		}
		
		public void unregister() {
			UserSession userSession = UserSession.getInstance();
			userSession.removeRegistrationListener(NextpeerPushService.this.registrationListener);
		}
    	
    }
    
    /**
     * Same pattern for a missing push version: a successful profile fetch unregisters the listener
     * and retries scheduleReconnect.
     */
    private final class UserSessionListener extends UserProfileListener {

		@Override
		public void onFetchUserProfileFailed(ServiceCallback.ErrorType errorType) {
			
		}

		@Override
		public void onFetchUserProfileSuccessfully(UserProfile userProfile) {
			this.unregister();
			NextpeerPushService.this.scheduleReconnect();
		}
    	
    	public void register() {
    		ProfileManager profileManager = ProfileManager.getInstance();
			if (profileManager != null) {
				profileManager.addListener(this);
			}
		}
		
		public void unregister() {
			ProfileManager profileManager = ProfileManager.getInstance();
			if (profileManager != null) {
				profileManager.removeListener(NextpeerPushService.this.sessionListener);
			}
		}
    	
    }
    
    private class PushServiceConnectivityException extends Exception {
	}
    
    @Override
    public IBinder onBind(Intent intent) {
        // The service works only through started intents; use startService or stopService.
        throw new UnsupportedOperationException("You cannot bind directly to the NextpeerPushService.");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // A single looper thread serialises the posted disconnect and reconnect work.
        HandlerThread thread = new HandlerThread("NextpeerPushService");
        thread.start();
        handler = new Handler(thread.getLooper());
        
        try {
            dataStore = new MqttDefaultFilePersistence(getCacheDir().getAbsolutePath());
        } catch (Exception e) {
            Logger.error("Could not create push service DataStore - with exception: " + e);
            dataStore  = new MemoryPersistence();
        }

        alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        
        connected = false;
    }
    
    @Override
    public void onDestroy() {
        stop();
        // Quit behind stop's disconnect, so the handler thread ends with the service.
        handler.post(new Runnable() {
        	@Override
        	public void run() {
        		Looper.myLooper().quit();
        	}
        });
        super.onDestroy();        
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The alarm's KEEPALIVE intents and the static start and stop helpers all arrive here.
        Action action = Action.getByName(intent.getAction());
        
        switch(action) {
        case START:
            start();
            break;
        case STOP:
            stop();
            break;
        case KEEPALIVE:
        	// On a failed keep-alive the connection is torn down and rebuilt.
        	if (!sendKeepAliveIfNeeded()) {
                stop();
                // Posted behind stop's disconnect, so the reconnect sees the client dropped.
                handler.post(new Runnable() {
                	@Override
                	public void run() {
                		scheduleReconnect();
                	}
                });
        	}
            break;
        	
        case RECONNECT:
        	scheduleReconnect();
        	break;
        	
        default:
            // UNKNOWN, including an intent with no action, is only logged.
            Logger.info("Starting PushService with no action\n Probably from a crash");
        }
        
        // If we get killed, after returning from here, restart
        return START_REDELIVER_INTENT;        
    }
    
    /**
     * Does nothing if already connected. Each attempt creates a fresh client and drops the cached
     * topic, which belonged to the old client. connected becomes true only after connect returns;
     * any exception is logged and leaves connected false, so the reconnect loop tries again. The
     * alarm interval is readPskAi() times 100 ms: for a stored 600, the first KEEPALIVE fires
     * 60000 ms from now and then every 60000 ms.
     */
    synchronized void connectClient(final MqttConnectOptions options, final String clientId) {
        if (!isClientConnected()) {
        	try {
				mqttClient = new MqttClient(ServerConfig.getPushServerUri(), clientId, dataStore);
				keepAliveTopic = null;
	            mqttClient.setCallback(this);
	            mqttClient.connect(options);
	            this.connected = true;
	        	Logger.info("Push Service is connected! Client ID is " + clientId);
	        	
	        	// Schedule the recurring keep alive alarm
	            int interval = GamePreferences.readPskAi() * 100; 
	            // Same class, action and request code 0 as in cancelKeepAliveAlarm and
	            // isKeepAliveScheduled, so all three refer to this one alarm.
	            PendingIntent pendingIntent = PendingIntent.getService(this, 0, buildServiceIntent(), 0); 
	            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pendingIntent);
	    	} catch (Exception e) {
	    		Logger.error("Push service failed to create client object! " + e);
	    	}
        }
    }

	/**
	 * When disconnected, a leftover alarm is cancelled and the reconnect is posted. keepAliveIfDue
	 * then runs right away, before the posted reconnect has had a chance to connect.
	 */
	private synchronized void start() {
        if (isClientConnected()) {
            keepAliveIfDue();
        } else {
	        if (isKeepAliveScheduled()) { 
	        	cancelKeepAliveAlarm();
	        }
        	
            scheduleReconnect();
            keepAliveIfDue();
        }
    }

	/**
	 * Does nothing unless connected, so no alarm is cancelled otherwise. The disconnect runs on
	 * the handler thread, and the finally block clears the client and the alarm even when
	 * disconnect throws.
	 */
	private synchronized void stop() {
        if (isClientConnected() && mqttClient != null) {
            handler.post(new Runnable() {
            	@Override
            	public void run() {
            		try {
						if (mqttClient != null) {
							mqttClient.disconnect();
						}
					} catch (MqttException e) {
						Logger.error("Push Service disconnect failed with error: " + e);
				    } finally {			    	
						disconnectClient();
					}				
            	}
            });
        }
    }

    private Intent buildServiceIntent() {
        Intent i = new Intent();
        i.setClass(this, NextpeerPushService.class);
        i.setAction(Action.KEEPALIVE.name());
        return i;
    }
    
    private void cancelKeepAliveAlarm() {
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, buildServiceIntent(), 0);
    	alarmManager.cancel(pendingIntent);
    }
    
    /**
     * True only when connected and the publish returned a token. Every exception, including the
     * not-connected one, becomes false.
     */
    private synchronized boolean sendKeepAliveIfNeeded() {
    	boolean success = false;
    	if (isClientConnected()) { 
            try {
            	MqttDeliveryToken message = sendKeepAliveMessage();
                if (message != null) {
                	success = true;
                }
            } catch (final Exception e) {
                Logger.error("Push Service - Failed to send keepalive message! " + e);
            }        	
    	}
    	return success;
    }
    
    /**
     * Skipped if connected at call time; otherwise every step below runs on the handler thread.
     */
    private synchronized void scheduleReconnect() {
    	
    	if (!isClientConnected()) {
    		
    		handler.post(new Runnable() {
				
				@Override
				public void run() {
					String uuid = null;
		        	
		    		UserSession userSession = UserSession.getInstance();
		    		if (userSession != null && userSession.getAccountType() == UserSession.UserAccountType.UserAccountTypeFacebook) {
		    			facebookUserId = userSession.getFacebookUserId();
		    			if (!TextUtils.isEmpty(facebookUserId)) {
		    				uuid = facebookUserId;
		    			}
		    		}
		    		
		    		// With no uuid, waits for registration; the listener calls scheduleReconnect
		    		// again on success.
		    		if (uuid == null) {
		    			if (registrationListener != null) {
		    				registrationListener.register();
			    		}
		    			return;
		    		}
		        	 	
		    		if (pushVersion == null) {
		            	// The push version is read through GamePreferences.readGameId.
		            	int storedPushVersion = GamePreferences.readGameId();
		            	// -999 marks a missing push version
			            if (storedPushVersion != -999) {
			            	pushVersion = Integer.valueOf(storedPushVersion);
			            }
		            }
		    		
		            if (pushVersion == null) {
		            	if (sessionListener != null) {
		            		sessionListener.register();
		    			}
		            	return;
		            }

            		String psk = GamePreferences.readPsk();
            		// A null psk ends this attempt without registering any listener.
            		if (psk != null) {
            			assert(uuid != null) : "userUuid can't be null";
            			assert(!TextUtils.isEmpty(uuid)) : "userUuid can't be empty";
            			
            			final MqttConnectOptions options = new MqttConnectOptions();
    			        int keepAliveVal = GamePreferences.readPskAi() * 100;
    			        DeviceRegistration deviceRegistration = new DeviceRegistration(uuid, pushVersion);

    			        Gson gson = new Gson();
    			        String rawJson = gson.toJson(deviceRegistration);
    			        options.isCleanSession();
    			        // The registration is sent to the server as JSON in the MQTT username.
    			        options.setUserName(rawJson);
    			        options.setKeepAliveInterval(keepAliveVal);
			        	
			        	int attempt = 1;
			        	double delay = 1; // seconds
			        	// Backoff: attempt 1 runs at once, attempt 2 sleeps 1.75 s, attempt 3
			        	// about 3.06 s, and so on up to a cap of 150 s from attempt 10 on. The
			        	// loop exits only once mqttClient exists and reports isConnected().
			        	while (mqttClient == null || !mqttClient.isConnected()) {
			        		try {
		        		    	Logger.verbose("Push Service connection attempt number " + attempt);
			        			if (attempt > 1) {
			        				delay *= 1.75;
			        				delay = Math.min(delay, 150);
			        				
			        				Logger.verbose("Push Service connection sleeping for " + delay + " seconds");
			        				// Sleeping blocks the handler thread, so posts queued behind
			        				// this loop, such as stop's disconnect, wait until it ends.
			        				Thread.sleep((int)(1000 * delay));
			        			}
			        			
			        			NetworkInfo ninfo = connectivityManager.getActiveNetworkInfo();
			        			// No active network info counts as offline, and the attempt is
			        			// spent without connecting.
			        			boolean netAvail = ninfo == null ? false : ninfo.isConnected();
			        			if (netAvail) {
			        				assert(uuid != null) : "userUuid can't be null";
			        				assert(!TextUtils.isEmpty(uuid)) : "userUuid can't be empty";
			        				// Client id is pushVersion, a colon, then the uuid: version 7
			        				// with uuid "abc" gives "7:abc".
			        				connectClient(options, pushVersion + ":" + uuid);
			        			} else {
			        				Logger.verbose("Push Service tried to connect, but network was unavailable");
			        			}
			        		} catch(Exception e) {
			        			// An interrupted sleep also lands here, and the loop moves on to
			        			// the next attempt.
			        			Logger.error("Push Service connection failed with error: " + e);
			        		}
			        		attempt++;
		                }
			        	                    			
            		}
				}
			});		        	
        }
    }
    
    private synchronized boolean isClientConnected() {
        // All three must hold: a client exists, connect has finished, and the client still reports
        // a connection.
        return mqttClient != null && connected && mqttClient.isConnected();
    }
    
    private synchronized MqttDeliveryToken sendKeepAliveMessage() throws MqttException, PushServiceConnectivityException {
        if (!isClientConnected()) {
            throw new PushServiceConnectivityException();    
        }

        if (keepAliveTopic == null) {
            // The topic is looked up once per client and then reused.
            keepAliveTopic = mqttClient.getTopic("keepalive");
        }
        
        MqttDeliveryToken m = null;
        // A null topic gives a null token, which sendKeepAliveIfNeeded reports as failure.
        if (keepAliveTopic == null) {
            Logger.error("Push Service - Failed to get topic for keepalive message!");            
        } else {
            MqttMessage message = new MqttMessage(keepAlivePayload); 
            message.setQos(QualityOfService.Level0.getValue());
            m = keepAliveTopic.publish(message);
        }
        return m;
    }

    private synchronized boolean isKeepAliveScheduled() {
        // FLAG_NO_CREATE returns null rather than creating a PendingIntent when no matching one
        // exists.
        return PendingIntent.getService(this, 0, buildServiceIntent(),
                    PendingIntent.FLAG_NO_CREATE) != null;            
    }
    
    /**
     * Called by stop's posted disconnect and by connectionLost; afterwards isClientConnected is
     * false and no keep-alive alarm remains.
     */
    final synchronized void disconnectClient() {
    	cancelKeepAliveAlarm();
        mqttClient = null;
        connected = false;
    }

    /**
     * Sends at most once per 60 s: last at 1,000,000 ms, a call at 1,050,000 skips (50,000 is not
     * above 60,000), one at 1,061,000 sends. The time is recorded whether or not the send
     * succeeded.
     */
    private synchronized void keepAliveIfDue() {
    	long currTimeMillis = System.currentTimeMillis();
    	if (lastKeepAliveTime == 0 || currTimeMillis - lastKeepAliveTime > 60000L) {
    		this.sendKeepAliveIfNeeded();
    		lastKeepAliveTime = currTimeMillis;
    	}
    }
    
    public static void startService(Context context) {
    	PackageManager packageManager = context.getPackageManager();
        int hasPerm = packageManager.checkPermission(
                Manifest.permission.INTERNET, 
                context.getPackageName());
        // Without INTERNET the service is never started; the error is only logged.
        if (hasPerm != PackageManager.PERMISSION_GRANTED) {
             Logger.error("Could not start the NextpeerPushService - Nextpeer requires internet connection. Your AndroidManifest.xml file should include '" + Manifest.permission.INTERNET + "' permission");
        } else {
    		Intent i = new Intent(context, NextpeerPushService.class);
    		i.setAction(Action.START.name());
    		context.startService(i);
        }
    }

    /**
     * No permission check here; the STOP intent starts the service if it is not running.
     */
    public static void stopService(Context context) {
        Intent i = new Intent(context, NextpeerPushService.class);
        i.setAction(Action.STOP.name());
        context.startService(i);
    }

	@Override
	public void connectionLost(Throwable cause) {
		Logger.error("[NextpeerPushService] Connection to server has been lost - " + cause);
		disconnectClient();
		scheduleReconnect();
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		
	}

	@Override
	public synchronized void messageArrived(String topic, MqttMessage message) {
		String psk = GamePreferences.readPsk();
		// The decoder is keyed by the current psk and rebuilt when the psk changes.
		// TextUtils.equals also handles a null key. If the decoder cannot be built, the message is
		// dropped.
		if (messageDecoder == null || !TextUtils.equals(messageDecoder.getKey(), psk)) {
    		try {
                messageDecoder = new PushMessageDecoder(psk);
            } catch (Exception e) {
                Logger.error("Can't decode message! " + e);
                return;
            }
		}

		 // The decrypted payload is parsed, and only notifications with text are shown.
		 PushNotification notification = PushNotification.parse(messageDecoder
                 .decrypt(message.getPayload()));
		
		 if (notification.hasText()) {
			 notification.show(this);
		 }
	}
}
