/*
 * Base authenticator that picks the capture UI classes, sends registration and authentication
 * requests to an activity launch, a fragment or a controller, and reports results back through a
 * static registry of Handlers keyed by a handle id. register, authenticate and the fragment
 * getters call setCallback, which wraps the caller's callback in a Handler and stores it under a
 * fresh id. That id travels in the capture extras, and the UI later calls the static notify
 * methods with it. They post message codes 0 to 3, which CallbackHandler turns into callback
 * calls. Before choosing a path, each request clears the stored extensions, applies any reenroll
 * or unlock keys (authentication paths), updates lock parameters, then checks lock state and
 * enrollment. Initialization stores the chosen classes and re-encrypts this authenticator's files
 * when the reencryptor asks for it.
 */
package com.qualevik.sdk.authenticator.authenticator;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.Nullable;
import android.util.Log;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.capture.CaptureActivity;
import com.qualevik.sdk.authenticator.capture.CaptureFragment;
import com.qualevik.sdk.authenticator.common.R;
import com.qualevik.sdk.authenticator.controller.BaseCaptureController;
import com.qualevik.sdk.authenticator.controller.CaptureControllerProtocol;
import com.qualevik.sdk.authenticator.data.Storage;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.exception.ControllerInitializationException;
import com.qualevik.sdk.authenticator.exception.FragmentInitializationException;
import com.qualevik.sdk.authenticator.util.EventHandler;
import com.qualevik.sdk.crypto.CryptoSdk;
import com.qualevik.sdk.crypto.Reencryptor;
import com.qualevik.sdk.crypto.ReencryptorFactory;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Subclasses supply the enrollment check, the extra file names to re-encrypt and the default
 * fragments. The lock, key store and callback plumbing below is shared.
 */
public abstract class AbstractAuthenticator implements Authenticator
{
	/**
	 * Storage name of the per-request extensions bundle. Each request removes it first, and
	 * getExtensions, sign and getAttestationData read it back.
	 */
	public final static String EXTENSIONS = "extensions";

	/**
	 * Static, so only the callback from the most recent terminate call receives the completion.
	 * notifyTerminateComplete dereferences it, so terminate must have run first.
	 */
	static Handler terminateHandler = null;

	/**
	 * Leaves context and the classes unset; one of the initialize methods must run before anything
	 * that uses context or getID.
	 */
	public AbstractAuthenticator()
	{
		
	}
	
	/**
	 * Passes null for every class and the options. initialize then falls back to CaptureActivity
	 * for the activity while the fragment and controller classes stay null, and re-encryption runs
	 * at once.
	 */
	protected AbstractAuthenticator(Context context)
	{
		initialize(context, null, null, null, null, null, null);
	}

	/**
	 * Options are passed as null; the factory must be non-null because the next overload queries
	 * it directly.
	 */
	protected AbstractAuthenticator(
			Context context, 
			CaptureFragmentFactory factory)
	{
		initialize(
				context,
				factory,
				null
		);
	}

	/**
	 * Each class is resolved by asking the factory for this factor and type first, then falling
	 * back to the subclass default. For example, a null registration fragment from the factory
	 * selects getDefaultRegistrationFragment().
	 */
	protected void initialize(
			Context context,
			CaptureFragmentFactory fragmentFactory,
			Bundle options
	)
	{
		Class enrollFragmentClass = fragmentFactory.getRegistrationFragment(getFactor(), getType());
		Class authFragmentClass = fragmentFactory.getAuthenticationFragment(getFactor(), getType());
		Class activityClass = fragmentFactory.getActivity(getType());

		initialize(
				context,
				enrollFragmentClass != null ? enrollFragmentClass : getDefaultRegistrationFragment(),
				authFragmentClass != null ? authFragmentClass : getDefaultAuthenticationFragment(),
				activityClass != null ? activityClass : getDefaultActivity(),
				getDefaultAuthenticationController(),
				getDefaultRegistrationController(),
				options
		);
	}

	protected Class<?> getDefaultActivity()
	{
		return CaptureActivity.class;
	}

	/**
	 * Fields are assigned before performReencrypt because re-encryption reads context, getID() and
	 * getEncryptedFilenames().
	 */
	protected void initialize(
			Context context,
			Class enrollClass, 
			Class authenticateClass,
			Class activityClass,
			Class authenticationControllerClass, 
			Class registrationControllerClass, 
			Bundle options
	)
	{
		this.context = context;
		this.enrollClass = enrollClass;
		// Second fallback, so the launch intent always has an activity class even when a caller of
		// this overload passes null.
		this.activityClass = activityClass != null ? activityClass : CaptureActivity.class;
		this.authenticateClass = authenticateClass;
		this.authenticationControllerClass = authenticationControllerClass;
		this.registrationControllerClass = registrationControllerClass;

		// Runs on every initialization but does nothing unless the reencryptor reports that
		// re-encryption is required.
		performReencrypt();
	}

	/**
	 * Walks the app's private files; each one whose name starts with getID() or exactly equals a
	 * name from getEncryptedFilenames is read whole, passed through the reencryptor and written
	 * back. A failure on one file is logged and the loop moves on, so that file keeps its previous
	 * contents.
	 */
	protected void performReencrypt()
	{
		Reencryptor reencryptor = ReencryptorFactory.getReencryptor(context);
		if (reencryptor.isReencryptRequired())
		{
			String[] files = context.fileList();
			for (String filename : files)
			{
				// Prefix match: with an id of "abc", both "abc-a001" and "abcdef" qualify.
				if (filename.startsWith(getID()) || isEncryptedFilename(filename))
				{
					try
					{
						byte[] data = readFile(filename);

						byte[] reencryptedData = reencryptor.reencrypt(data);

						writeFile(filename, reencryptedData);
					}
					catch (Exception e)
					{
						Log.e("DAON", "Failed to re-encrypt file: " + filename, e);
					}
				}
			}
		}
	}

	/**
	 * Reads the file with a single read into a buffer sized by available() and returns that
	 * buffer; both streams are closed even when the read throws.
	 */
	private byte[] readFile(String name) throws Exception
	{
		FileInputStream fis = context.openFileInput(name);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		byte[] buffer = new byte[fis.available()];

		try
		{
			fis.read(buffer);
		}
		finally
		{
			baos.close();
			fis.close();
		}

		return buffer;
	}

	/**
	 * MODE_PRIVATE replaces the existing file contents; the stream is closed in finally even when
	 * write throws.
	 */
	private void writeFile(String name, byte[] data) throws Exception
	{
		FileOutputStream fos = null;

		try
		{
			fos = context.openFileOutput(name, Context.MODE_PRIVATE);

			fos.write(data);

		}
		finally
		{
			if (fos != null)
			{
				fos.close();
			}
		}
	}

	/**
	 * Exact, case-sensitive comparison against each listed name.
	 */
	private boolean isEncryptedFilename(String filename)
	{
		String[] encryptedFilenames = getEncryptedFilenames();
		for (String filename2 : encryptedFilenames)
		{
			if (filename.equals(filename2))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Decides whether the flows launch the authentication class or the enrollment class; may
	 * throw, which the fragment and controller getters wrap.
	 */
	abstract protected boolean isEnrolled() throws Exception;
	/**
	 * Names re-encrypted in addition to files whose names start with getID().
	 */
	abstract protected String[] getEncryptedFilenames();

	abstract protected Class<?> getDefaultAuthenticationFragment();
	abstract protected Class<?> getDefaultRegistrationFragment();

	/**
	 * Null by default, which makes getAuthenticationController fail with 2012 on the enrolled
	 * path.
	 */
	protected Class<?> getDefaultAuthenticationController()
	{
		return null;
	}

	/**
	 * Null by default, which makes getAuthenticationController fail with 2012 on the
	 * enroll-allowed path.
	 */
	protected Class<?> getDefaultRegistrationController()
	{
		return null;
	}

	/**
	 * Called by reenroll just before the reenroll flag is written.
	 */
	protected void removeEnrolledData() throws Exception
	{
		//Not all authenticators will need to implement this.
	}

	/**
	 * A null storeId selects "Software". Each call builds a new EC configuration that pins the
	 * store order and asks the factory for an instance.
	 */
	protected SecureKeyStore getKeyStore(String storeId) throws SecurityFactoryException
	{
		String keyStoreOrder = (storeId == null) ? "Software" : storeId;

		Bundle configuration = new Bundle();
		configuration.putString("key.property.algorithm", "EC");
		configuration.putString("keyStoreOrder", keyStoreOrder);
		configuration.putBoolean("useSpecifiedKeyStore", true);

		return SecureStorageFactory.getKeyStoreInstance(context, configuration);
	}

	protected Context getContext()
	{
		return this.context;
	}

	/**
	 * Translates posted messages into callback calls on the thread whose Looper the Handler was
	 * bound to: 0 registration key, 1 authentication keys, 2 failure with code in arg1, 3 failed
	 * verification attempt. Any other code is reported as not handled.
	 */
	class CallbackHandler implements Handler.Callback
	{
		Authenticator authenticator;
		AuthenticatorCallback callback;

		public CallbackHandler(Authenticator authenticator, AuthenticatorCallback callback)
		{
			this.authenticator = authenticator;
			this.callback = callback;
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg)
		{
			boolean handled = false;

			switch (msg.what)
			{
				case 0:
				{
					String key = (String)msg.obj;
					this.callback.onRegisterComplete(this.authenticator, key);
					handled = true;
					break;
				}

				case 1:
				{
					// Only the keys from the response reach the callback; its bundle is not
					// forwarded here.
					AuthenticationResponse response = (AuthenticationResponse)msg.obj;

					String[] newkeys = response.getKeys();

					this.callback.onAuthenticateComplete(this.authenticator, newkeys);
					handled = true;
					break;
				}

				case 2:
				{
					this.callback.onFailed(this.authenticator, msg.arg1, (String)msg.obj);
					handled = true;
					break;
				}

				case 3:
				{
					this.callback.onVerificationAttemptFailed(this.authenticator, (Bundle)msg.obj);
					handled = true;
					break;
				}
			}
			return handled;
		}
	}

	/**
	 * Access-ordered LinkedHashMap that drops its least recently used entry once size exceeds
	 * maxEntries. For 20, the initial capacity is 20*10/7 = 28 with load factor 0.7, and the 21st
	 * put evicts whichever entry was neither put nor read for longest.
	 */
	private static <K, V> Map<K, V> createLruMap(final int maxEntries) {
		return new LinkedHashMap<K, V>(maxEntries*10/7, 0.7f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxEntries;
			}
		};
	}

	/**
	 * Holds at most 20 callback handlers; a notification for an evicted or removed id is silently
	 * dropped. Lookups with get also refresh an entry's recency.
	 */
	private static Map<String, Handler> _callbackHandlers = createLruMap(20);
	/**
	 * Source of handle ids "1", "2", …, unique across all instances in the process.
	 */
	private static final AtomicLong _handleIdCounter = new AtomicLong(0);

	private Context context;

	private Class enrollClass;

	private Class authenticateClass;

	private Class registrationControllerClass;

	private Class authenticationControllerClass;

	private Class activityClass;

	/**
	 * Replaced on every setCallback, so earlier capture UIs keep reaching their own handler
	 * through the old id until it is evicted or destroyed.
	 */
	private String handlerId;

	/**
	 * Null or unknown ids drop the notification. A delay below 1 ms sends immediately; otherwise
	 * the message is posted after that many milliseconds.
	 */
	public static void notifyVerificationAttemptFailed(String handleId, Bundle bundle, long delay)
	{
		if (handleId != null)
		{
			Handler callbackHandler = _callbackHandlers.get(handleId);

			if (callbackHandler != null)
			{
				Message msg = callbackHandler.obtainMessage(3, bundle);

				if (delay < 1)
				{
					msg.sendToTarget();
				}
				else
				{
					callbackHandler.sendMessageDelayed(msg, delay);
				}
			}
		}
	}

	/**
	 * The key becomes the message object read by case 0; the same null-id, unknown-id and delay
	 * rules apply.
	 */
	public static void notifyRegisterComplete(String handleId, String key, Bundle bundle, long delay)
	{
		if (handleId != null)
		{
			Handler callbackHandler = _callbackHandlers.get(handleId);

			if (callbackHandler != null)
			{
				Message msg = callbackHandler.obtainMessage(0, key);

				if (delay < 1)
				{
					msg.sendToTarget();
				}
				else
				{
					callbackHandler.sendMessageDelayed(msg, delay);
				}
			}
		}
	}
	
	/**
	 * Keys and bundle are wrapped in an AuthenticationResponse for case 1.
	 */
	public static void notifyAuthenticateComplete(String handleId, String[] keys, Bundle bundle, long delay)
	{
		if (handleId != null)
		{
			Handler callbackHandler = _callbackHandlers.get(handleId);

			if (callbackHandler != null)
			{
				Message msg = callbackHandler.obtainMessage(1, new AuthenticationResponse(keys, bundle));

				if (delay < 1)
				{
					msg.sendToTarget();
				}
				else
				{
					callbackHandler.sendMessageDelayed(msg, delay);
				}
			}
		}
	}

	public static void notifyFailed(String handleId, int code, String message, long delay)
	{
		if (handleId != null)
		{
			Handler callbackHandler = _callbackHandlers.get(handleId);

			if (callbackHandler != null)
			{
				// The code is placed in both arg1 and arg2; CallbackHandler reads arg1.
				Message msg = callbackHandler.obtainMessage(2, code, code, message);

				if (delay < 1)
				{
					msg.sendToTarget();
				}
				else
				{
					callbackHandler.sendMessageDelayed(msg, delay);
				}
			}
		}
	}

	/**
	 * Removes the registry entry so later notifications with this id are ignored; messages already
	 * queued target the Handler directly and are still delivered.
	 */
	public static void notifyDestroy(String handleId)
	{
		if (handleId != null)
		{
			_callbackHandlers.remove(handleId);
		}
	}

	@Override
	public byte[] getPublicKey(String keyAlias) throws Exception
	{
		// A null store id means the "Software" store.
		return getPublicKey(keyAlias, null);
	}

	@Override
	public byte[] getPublicKey(String keyAlias, String storeId) throws Exception
	{
		// Returns the key's encoded form, which getPublicKeyFormat reports as X.509.
		return getKeyStore(storeId).getPublicKey(keyAlias).getEncoded();
	}

	/**
	 * Used in the factory lookups and sent as "extra.type" to the capture UI.
	 */
	@Override
	public Type getType()
	{
		return Type.STANDARD;
	}

	/**
	 * Default that subclasses override; also used in factory lookups and sent as "extra.factor".
	 */
	@Override
	public Factor getFactor()
	{
		return Factor.UNSUPPORTED;
	}

	protected String createUUID()
	{
		return UUID.randomUUID().toString();
	}

	@Override
	public Bitmap getIcon()
	{
		return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.identityx);
	}
	
	/**
	 * Runtime permissions exist only from API 23, so earlier versions report every permission as
	 * granted.
	 */
	protected boolean hasPermission(String permission)
	{
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			//Check the granted permissions
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
			{
				hasPermission = false;
			}
		}

		return hasPermission;
	}

	protected String getHandlerId()
	{
		return this.handlerId;
	}

	/**
	 * Must run before extras are built, since addCommonCaptureFragmentExtras reads the new handler
	 * id. The Handler binds to the calling thread's Looper, so the caller needs one.
	 */
	protected void setCallback(final AuthenticatorCallback callback)
	{
		Handler handler = new Handler(new CallbackHandler(this, callback));
		this.handlerId = new Long(_handleIdCounter.incrementAndGet()).toString();
		_callbackHandlers.put(this.getHandlerId(), handler);
	}

	/**
	 * Sends a broadcast event rather than addressing a specific UI instance.
	 */
	@Override
	public void cancel()
	{
		EventHandler.getInstance(this.context).send("CancelAuthUI", null);
	}

	/**
	 * Code and message pair used to build either a failure callback or an initialization
	 * exception.
	 */
	protected class ErrorInfo
	{
		public int code;
		public String message;
		
		public ErrorInfo(int code, String message)
		{
			this.code = code;
			this.message = message;
		}
	}


	/**
	 * Handles only message 0, which completes termination.
	 */
	class TerminateHandler implements Handler.Callback
	{
		TerminateCallback callback;

		public TerminateHandler(TerminateCallback callback)
		{
			this.callback = callback;
		}

		@Override
		public boolean handleMessage(Message msg)
		{
			boolean handled = false;

			switch (msg.what)
			{
				case 0:
				{
					this.callback.onTerminateComplete();
					handled = true;
					break;
				}
			}
			return handled;
		}
	}

	/**
	 * Replaces the static terminate handler. Caller bundle entries are added after the defaults,
	 * so keys named "AuthSuccess" or "ExtHandleId" in it override them.
	 */
	@Override
	public void terminate(boolean registrationSuccessfull, @Nullable Bundle bundle, TerminateCallback callback)
	{
		terminateHandler = new Handler(new TerminateHandler(callback));

		Bundle terminationInfo = new Bundle();
		terminationInfo.putBoolean("AuthSuccess", registrationSuccessfull);
		terminationInfo.putString("ExtHandleId", getHandlerId());

		if (bundle != null)
		{
			terminationInfo.putAll(bundle);
		}

		EventHandler.getInstance(this.getContext()).send("TerminateUI", terminationInfo);
	}

	/**
	 * Posts to whichever handler the last terminate call installed; the delay rule matches the
	 * notify methods.
	 */
	public static void notifyTerminateComplete(long delay)
	{
		Message msg = terminateHandler.obtainMessage(0, null);

		if (delay < 1)
		{
			msg.sendToTarget();
		}
		else
		{
			terminateHandler.sendMessageDelayed(msg, delay);
		}
	}


	@Override
	public boolean isRegistered(String keyAlias)
	{
		return isRegistered(keyAlias, null);
	}

	/**
	 * Any failure opening the store or querying it is reported as not registered.
	 */
	@Override
	public boolean isRegistered(String keyAlias, String storeId)
	{
		try
		{
			return getKeyStore(storeId).hasKey(keyAlias);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	public boolean unlock(String resetKey) throws Exception
	{
		// Delegates to storage; the result says whether the reset key unlocked this
		// authenticator's id.
		return StorageUtils.getDefaultStorage(context).unlock(getID(), resetKey);
	}

	/**
	 * Any state other than UNLOCKED counts as locked, and a storage error also counts as locked.
	 */
	@Override
	public boolean isLocked()
	{
		try
		{
			return StorageUtils.getDefaultStorage(context).isLocked(getID()) != Lock.UNLOCKED;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return true;
		}
	}

	@Override
	public long isLockedUntil()
	{
		try
		{
			// Returns storage's lock-until value, or 0 when storage throws.
			return StorageUtils.getDefaultStorage(context).isLockUntil(getID());
		}
		catch (Exception e)
		{
			e.printStackTrace();

			return 0;
		}
	}

	@Override
	public Lock getLockState()
	{
		try
		{
			// Errors fall through to PERMANENT, matching isLocked's choice to treat errors as
			// locked.
			return StorageUtils.getDefaultStorage(context).isLocked(getID());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return Lock.PERMANENT;
	}

	@Override
	public Bundle getExtensions()
	{
		// Returns the bundle stored under EXTENSIONS by the current request.
		return StorageUtils.getBundle(getContext(), EXTENSIONS);
	}

	@Override
	public boolean deregister(String keyAlias, boolean immediate) throws Exception
	{
		return deregister(keyAlias, null, immediate);
	}

	@Override
	public boolean deregister(String keyAlias, String storeId, boolean immediate) throws Exception
	{
		// Removes the key from the store chosen by storeId; the immediate flag does not change
		// this base behaviour.
		return getKeyStore(storeId).removeKey(keyAlias);
	}
	
	/**
	 * Only when storage accepts the reset key: enrolled data is removed, then the reenrol flag is
	 * written for isEnrollAllowed to consume once.
	 */
	@Override
	public boolean reenroll(String resetKey) throws Exception
	{
		boolean resetAllowed = StorageUtils.getDefaultStorage(context).allowEnroll(getID(), resetKey);
		if (resetAllowed)
		{
			removeEnrolledData();
			flagReenroll();
		}
		return resetAllowed;
	}

	/**
	 * Lock failures are reported through the callback with code 7 rather than thrown. When already
	 * enrolled, registration launches the authentication class; otherwise the requested key store
	 * order is recorded for this id and the enrollment class is launched.
	 */
	@Override
	public void register(String keyAlias, Bundle extensions, AuthenticatorCallback callback) throws Exception
	{
		if (!isSupported()) throw new Exception("Not supported");

		setCallback(callback);

		// Cleared before new extensions are processed so a token left by an earlier request cannot
		// be seen by sign.
		StorageUtils.removeBundle(getContext(), EXTENSIONS);
		
		processCommonExtensions(extensions);
		
		if (isLocked())
		{
			Lock lockState = StorageUtils.getDefaultStorage(context).isLocked(getID());
			if (lockState == Lock.TEMPORARY)
			{
				// The temporary-lock message is formatted with the remaining lock time from
				// storage.
				int lockTime = StorageUtils.getDefaultStorage(context).getTempLockTime(getID());
				
				callback.onFailed(this, 7, context.getString(R.string.authenticator_locked_temp, lockTime));
			}
			else
			{
				callback.onFailed(this, 7, context.getString(R.string.authenticator_locked));
			}
		}
		else
		{
			if (isEnrolled() == true)
			{
				// Authentication required
				startRegistration(authenticateClass, keyAlias, extensions, callback);
			}
			else
			{
				// Registration required
				String keyStoreType = getKeyStoreOrderExtension(extensions);
				StorageUtils.updateEnrolmentStorage(context, getID(), keyStoreType);
				startRegistration(enrollClass, keyAlias, extensions, callback);
			}
		}
	}

	/**
	 * Same decisions as register, but returns a managed fragment and reports failures as
	 * FragmentInitializationException. Any other exception becomes code 2007 with its localized
	 * message.
	 */
	@Override
	public CaptureFragment getRegistrationFragment(String keyAlias, Bundle extensions, AuthenticatorCallback callback) throws Exception
	{
		try
		{
			if (!isSupported()) throw new Exception("Not supported");

			setCallback(callback);

			StorageUtils.removeBundle(getContext(), EXTENSIONS);

			processCommonExtensions(extensions);
			
			if (isLocked())
			{
				Lock lockState = StorageUtils.getDefaultStorage(context).isLocked(getID());
				if (lockState == Lock.TEMPORARY)
				{
					int lockTime = StorageUtils.getDefaultStorage(context).getTempLockTime(getID());
					throw new FragmentInitializationException(7, context.getString(R.string.authenticator_locked_temp, lockTime), lockTime);
				}
				else
				{
					throw new FragmentInitializationException(7, context.getString(R.string.authenticator_locked));
				}
			}
			else
			{
				if (isEnrolled() == true)
				{
					// Authentication required
					return getRegistrationFragment(authenticateClass, keyAlias, extensions, callback);
				}
				else
				{
					// Registration required
					String keyStoreType = getKeyStoreOrderExtension(extensions);
					StorageUtils.updateEnrolmentStorage(context, getID(), keyStoreType);

					return getRegistrationFragment(enrollClass, keyAlias, extensions, callback);
				}
			}
		}
		catch (FragmentInitializationException fragmentInitializationException)
		{
			//Don't re-encapsulate the FragmentInitializationException
			throw fragmentInitializationException;
		}
		catch (Exception exception)
		{
			throw new FragmentInitializationException(2007, exception.getLocalizedMessage());
		}
	}

	/**
	 * Returns null when the bundle or entry is missing, and that null is what
	 * updateEnrolmentStorage receives.
	 */
	protected String getKeyStoreOrderExtension(Bundle extensions)
	{
		if (extensions != null)
		{
			String order = extensions.getString("keyStoreOrder");
			if (order != null)
			{
				return order;
			}
		}
		return null;
	}

	private String getReenrollExtension(Bundle extensions)
	{
		if (extensions != null)
		{
			String key = extensions.getString("reenroll");
			if (key != null)
			{
				return key;
			}
		}
		return null;
	}

	private String getUnlockExtension(Bundle extensions)
	{
		if (extensions != null)
		{
			String key = extensions.getString("unlock");
			if (key != null)
			{
				return key;
			}
		}
		return null;
	}

	/**
	 * A null bundle changes nothing. Missing lock entries are passed to storage as null alongside
	 * the present ones.
	 */
	protected void processCommonExtensions(Bundle extensions) throws Exception
	{
		if (extensions != null)
		{
			String maxUnlocks = extensions.getString("lock.max.unlocks");
			String initialSuspendTime = extensions.getString("lock.suspend.init");
			String incrementSuspendTime = extensions.getString("lock.suspend.inc");
			
			StorageUtils.getDefaultStorage(context).updateLockParams(getID(), maxUnlocks, initialSuspendTime, incrementSuspendTime);
		
			processSignTimeoutExtension(extensions);		
		}
	}
	
	/**
	 * Separate so subclasses can override it; storage receives null when "sign.timeout" is absent.
	 */
	protected void processSignTimeoutExtension(Bundle extensions) throws Exception
	{
		if (extensions != null)
		{
			String signTimeoutString = extensions.getString("sign.timeout");
			StorageUtils.getDefaultStorage(context).updateSignTimeout(getID(), signTimeoutString);
		}
	}

	/**
	 * Removes eleven storage entries: getID() with "-a001" to "-a009", then "-a00a" and "-a00b".
	 * The char loops step through those suffix characters.
	 */
	@Override
	public void reset() throws Exception
	{
		if (context != null)
		{
			// Remove the stored entries with suffixes 1-9 and a-b
			for (char t = '1'; t <= '9'; t++)
			{
				StorageUtils.getDefaultStorage(context).remove(getID() + "-a00" + t);
			}
			for (char t = 'a'; t <= 'b'; t++)
			{
				StorageUtils.getDefaultStorage(context).remove(getID() + "-a00" + t);
			}
		}
	}

	/**
	 * Reenroll and unlock keys are applied before the lock check, so an unlock key in the same
	 * extensions can clear a lock first. A refused reset key leaves state unchanged and the flow
	 * continues.
	 */
	@Override
	public void authenticate(KeyInfo[] keyInfoArray, Bundle extensions, AuthenticatorCallback callback) throws Exception
	{
		if (!isSupported()) throw new Exception("Not supported");

		setCallback(callback);

		StorageUtils.removeBundle(getContext(), EXTENSIONS);
		
		String reenrollKey = getReenrollExtension(extensions);
		if (reenrollKey != null)
		{
			reenroll(reenrollKey);
		}

		String unlockKey = getUnlockExtension(extensions);
		if (unlockKey != null)
		{
			unlock(unlockKey);
		}
		
		processCommonExtensions(extensions);

		if (isLocked())
		{
			Lock lockState = StorageUtils.getDefaultStorage(context).isLocked(getID());
			if (lockState == Lock.TEMPORARY)
			{
				int lockTime = StorageUtils.getDefaultStorage(context).getTempLockTime(getID());
				
				callback.onFailed(this, 7, context.getString(R.string.authenticator_locked_temp, lockTime));
			}
			else
			{
				callback.onFailed(this, 7, context.getString(R.string.authenticator_locked));
			}
		}
		else
		{
			// Enrolled users get the authentication class; otherwise a pending reenrol flag allows
			// enrollment and is consumed by the check.
			if (isEnrolled() == true)
			{
				startAuthentication(authenticateClass, keyInfoArray, extensions, callback);
			}
			else if (isEnrollAllowed() == true)
			{
				startAuthentication(enrollClass, keyInfoArray, extensions, callback);
			}
			else
			{
				// With no enrollment and no flag, the requested keys are deleted from their stores
				// before reporting the no-biometrics error.
				removeKeys(keyInfoArray);
				ErrorInfo errorInfo = getNoBiometricsError();
				callback.onFailed(this, errorInfo.code, errorInfo.message);
			}
		}			
	}
	
	/**
	 * Overridable so subclasses can report their own code and text; the base uses 1001.
	 */
	protected ErrorInfo getNoBiometricsError()
	{
		return new ErrorInfo(1001, context.getString(R.string.enrolled_data_missing));
	}

	/**
	 * Mirrors authenticate but returns a managed fragment. Failures become
	 * FragmentInitializationException, and unexpected exceptions become code 2007.
	 */
	@Override
	public CaptureFragment getAuthenticationFragment(KeyInfo[] keyInfoArray, Bundle extensions, AuthenticatorCallback callback) throws Exception
	{
		try
		{
			if (!isSupported()) throw new Exception("Not supported");

			setCallback(callback);

			StorageUtils.removeBundle(getContext(), EXTENSIONS);
			
			String reenrollKey = getReenrollExtension(extensions);
			if (reenrollKey != null)
			{
				reenroll(reenrollKey);
			}

			String unlockKey = getUnlockExtension(extensions);
			if (unlockKey != null)
			{
				unlock(unlockKey);
			}
			
			processCommonExtensions(extensions);

			if (isLocked())
			{
				Lock lockState = StorageUtils.getDefaultStorage(context).isLocked(getID());
				if (lockState == Lock.TEMPORARY)
				{
					int lockTime = StorageUtils.getDefaultStorage(context).getTempLockTime(getID());
					throw new FragmentInitializationException(7, context.getString(R.string.authenticator_locked_temp, lockTime), lockTime);
				}
				else
				{
					throw new FragmentInitializationException(7, context.getString(R.string.authenticator_locked));
				}
			}
			else
			{
				if (isEnrolled() == true)
				{
					return getAuthenticationFragment(authenticateClass, keyInfoArray, extensions, callback);
				}
				else if (isEnrollAllowed() == true)
				{
					return getAuthenticationFragment(enrollClass, keyInfoArray, extensions, callback);
				}
				else
				{
					removeKeys(keyInfoArray);
					ErrorInfo errorInfo = getNoBiometricsError();
					throw new FragmentInitializationException(errorInfo.code, errorInfo.message);
				}
			}
		}
		catch (FragmentInitializationException fragmentInitializationException)
		{
			//Don't re-encapsulate the FragmentInitializationException
			throw fragmentInitializationException;
		}
		catch (Exception exception)
		{
			throw new FragmentInitializationException(2007, exception.getLocalizedMessage());
		}
	}

	/**
	 * No handler is registered here; the callback goes straight to the controller's initialize. A
	 * missing controller class or an unexpected exception yields code 2012.
	 */
	@Override
	public CaptureControllerProtocol getAuthenticationController(KeyInfo[] keyInfoArray, Bundle extensions, AuthenticatorCallback callback) throws Exception
	{
		try
		{
			if (!isSupported()) throw new Exception("Not supported");

			StorageUtils.removeBundle(getContext(), EXTENSIONS);

			String reenrollKey = getReenrollExtension(extensions);
			if (reenrollKey != null)
			{
				reenroll(reenrollKey);
			}

			String unlockKey = getUnlockExtension(extensions);
			if (unlockKey != null)
			{
				unlock(unlockKey);
			}
			
			processCommonExtensions(extensions);

			if (isLocked())
			{
				Lock lockState = StorageUtils.getDefaultStorage(context).isLocked(getID());
				if (lockState == Lock.TEMPORARY)
				{
					int lockTime = StorageUtils.getDefaultStorage(context).getTempLockTime(getID());
					throw new FragmentInitializationException(7, context.getString(R.string.authenticator_locked_temp, lockTime), lockTime);
				}
				else
				{
					throw new FragmentInitializationException(7, context.getString(R.string.authenticator_locked));
				}
			}
			else
			{
				if (isEnrolled() == true)
				{
					if (authenticationControllerClass != null)
					{
						// false here and true on the enrollment path reach the controller as
						// "extra.enrol".
						return getAuthenticationController(authenticationControllerClass, keyInfoArray, extensions, callback, false);
					}
					else
					{
						throw new ControllerInitializationException(2012, context.getString(R.string.no_auth_controller));
					}
				}
				else if (isEnrollAllowed() == true)
				{
					if (registrationControllerClass != null)
					{
						return getAuthenticationController(registrationControllerClass, keyInfoArray, extensions, callback, true);
					}
					else
					{
						throw new ControllerInitializationException(2012, context.getString(R.string.no_reg_controller));
					}
				}
				else
				{
					removeKeys(keyInfoArray);
					ErrorInfo errorInfo = getNoBiometricsError();
					throw new ControllerInitializationException(errorInfo.code, errorInfo.message);
				}
			}
		}
		catch (ControllerInitializationException controllerInitializationException)
		{
			//Don't re-encapsulate the ControllerInitializationException
			throw controllerInitializationException;
		}
		catch (Exception exception)
		{
			throw new ControllerInitializationException(2012, exception.getLocalizedMessage());
		}
	}

	/**
	 * Each removal failure is logged and the remaining keys are still attempted.
	 */
	private void removeKeys(KeyInfo[] keyInfoArray)
	{
		for (KeyInfo keyInfo : keyInfoArray)
		{
			try
			{
				getKeyStore(keyInfo.getKeyStoreType()).removeKey(keyInfo.getKey());
			}
			catch (Exception e)
			{
				Log.e("DAON", "Failed to remove key: " + keyInfo.getKey(), e);
			}
		}
	}

	/**
	 * Only keys actually present in their stores are passed on, and none present yields 2005. The
	 * class must extend BaseCaptureController and have an accessible no-argument constructor.
	 */
	protected CaptureControllerProtocol getAuthenticationController(Class<?> auth, KeyInfo[] keyInfoArray, Bundle extensions, AuthenticatorCallback callback, boolean enrolling) throws Exception
	{
		//Check the available keys
		List<String> keys = new ArrayList<>();
		for (KeyInfo keyInfo : keyInfoArray)
		{
			if (getKeyStore(keyInfo.getKeyStoreType()).hasKey(keyInfo.getKey()))
			{
				keys.add(keyInfo.getKey());
			}
		}

		if (keys.isEmpty()) throw new ControllerInitializationException(2005, "No keys");

		Bundle args = new Bundle();
		addCommonCaptureControllerExtras(args, extensions);
		args.putStringArray("extra.keys", keys.toArray(new String[0]));
		args.putBoolean("extra.enrol", enrolling);

		BaseCaptureController captureController = (BaseCaptureController)auth.newInstance();
		captureController.initialize(getContext(), this, args, callback);

		return captureController;
	}

	@Override
	public byte[] sign(String keyAlias, byte[] data) throws Exception
	{
		return sign(keyAlias, null, data);
	}

	/**
	 * Signs only when the extensions hold a "token" millisecond timestamp no older than the stored
	 * sign timeout. For example, token 1000, now 4000 and timeout 5000 give 3000 ≤ 5000, so it
	 * signs. An older token throws SignatureException, no token returns null, and a non-numeric
	 * token throws NumberFormatException.
	 */
	@Override
	public byte[] sign(String keyAlias, String storeId, byte[] data) throws Exception
	{
		byte[] signature = null;
		Bundle extensions = getExtensions();
		String timestamp = extensions.getString("token");
		if (timestamp != null)
		{
			long longTime = Long.valueOf(timestamp);
			long currentTime = System.currentTimeMillis();

			if ((currentTime - longTime) <= StorageUtils.getDefaultStorage(context).getSignTimeout(getID()))
			{
				signature = getKeyStore(storeId).sign(keyAlias, data);
			}
			else
			{
				throw new SignatureException(getContext().getString(R.string.signature_time_out));
			}
		}
		return signature;
	}

	@Override
	public Protection getKeyProtection()
	{
		// Checked strongest first: external crypto reports TEE, then hardware OS keys report
		// HARDWARE, else SOFTWARE.
		CryptoSdk cryptoSdk = CryptoSdk.getInstance();

		if (cryptoSdk.isExtCryptoSupported())
		{
			return Protection.TEE;
		}
		else if (cryptoSdk.isHardwareOsKeysSupported())
		{
			return Protection.HARDWARE;
		}
		else
		{
			return Protection.SOFTWARE;
		}
	}

	/**
	 * The callback is not used directly; results arrive through the handler id placed in the
	 * extras. Extras are unmanaged because the capture activity hosts the fragment.
	 */
	protected void startRegistration(Class<?> fragment, String keyAlias, Bundle extensions, AuthenticatorCallback callback) throws Exception
	{
		Bundle args = new Bundle();
		addCommonCaptureFragmentExtras(args, fragment, extensions, false);
		args.putString("extra.key", keyAlias);
		args.putBoolean("extra.registration", true);

		Intent authIntent = createCaptureActivityIntent();
		authIntent.putExtras(args);
		context.startActivity(authIntent);
	}

	/**
	 * "extra.managed" is written only when true, so unmanaged launches leave it absent.
	 */
	protected void addCommonCaptureFragmentExtras(Bundle args, Class<?> fragment, Bundle extensions, boolean managed)
	{
		args.putSerializable("extra.fragment", fragment);
		args.putBundle("extra.extensions", extensions);
		args.putString("extra.id", this.getID());
		args.putString("extra.handler.id", this.getHandlerId());
		args.putString("extra.type", this.getType().toString());
		args.putString("extra.factor", this.getFactor().toString());
		if (managed)
		{
			args.putBoolean("extra.managed", true);
		}
	}

	/**
	 * Controllers get no fragment class or handler id because their callback is passed in
	 * directly.
	 */
	protected void addCommonCaptureControllerExtras(Bundle args, Bundle extensions)
	{
		args.putBundle("extra.extensions", extensions);
		args.putString("extra.id", this.getID());
		args.putString("extra.type", this.getType().toString());
		args.putString("extra.factor", this.getFactor().toString());
	}

	/**
	 * Instantiated reflectively, so the fragment class needs an accessible no-argument
	 * constructor.
	 */
	protected CaptureFragment getRegistrationFragment(Class<?> fragment, String keyAlias, Bundle extensions, AuthenticatorCallback callback) throws Exception
	{
		Bundle args = new Bundle();
		addCommonCaptureFragmentExtras(args, fragment, extensions, true);
		args.putString("extra.key", keyAlias);
		args.putBoolean("extra.registration", true);

		CaptureFragment captureFragment = (CaptureFragment)fragment.newInstance();
		captureFragment.setArguments(args);

		return captureFragment;
	}

	protected Intent createCaptureActivityIntent()
	{
		Intent authIntent = new Intent(context, activityClass);
		// Required so startActivity works when the stored context is not an Activity.
		authIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return authIntent;
	}

	/**
	 * Unlike the fragment and controller variants, finding none of the keys is reported through
	 * the callback with 2005 instead of thrown.
	 */
	protected void startAuthentication(Class<?> auth, KeyInfo[] keyInfoArray, Bundle extensions, AuthenticatorCallback callback) throws Exception
	{
		//Check the available keys
		List<String> keys = new ArrayList<>();
		for (KeyInfo keyInfo : keyInfoArray)
		{
			if (getKeyStore(keyInfo.getKeyStoreType()).hasKey(keyInfo.getKey()))
			{
				keys.add(keyInfo.getKey());
			}
		}

		if (keys.isEmpty())
		{
			callback.onFailed(this, 2005, "No keys");
		}
		else
		{
			Bundle args = new Bundle();
			addCommonCaptureFragmentExtras(args, auth, extensions, false);
			args.putStringArray("extra.keys", keys.toArray(new String[0]));

			Intent authIntent = createCaptureActivityIntent();
			authIntent.putExtras(args);
			context.startActivity(authIntent);
		}
	}

	/**
	 * Managed variant: the fragment is returned to the caller to host, and no keys present throws
	 * 2005.
	 */
	protected CaptureFragment getAuthenticationFragment(Class<?> auth, KeyInfo[] keyInfoArray, Bundle extensions, AuthenticatorCallback callback) throws Exception
	{
		//Check the available keys
		List<String> keys = new ArrayList<>();
		for (KeyInfo keyInfo : keyInfoArray)
		{
			if (getKeyStore(keyInfo.getKeyStoreType()).hasKey(keyInfo.getKey()))
			{
				keys.add(keyInfo.getKey());
			}
		}

		if (keys.isEmpty()) throw new FragmentInitializationException(2005, "No keys");

		Bundle args = new Bundle();
		addCommonCaptureFragmentExtras(args, auth, extensions, true);
		args.putStringArray("extra.keys", keys.toArray(new String[0]));

		CaptureFragment captureFragment = (CaptureFragment)auth.newInstance();
		captureFragment.setArguments(args);

		return captureFragment;
	}

	/** Attestation **/
	@Override
	public String getAttestationData()
	{
		String attn = getExtensions().getString("key.attestation");
		// A value of "p" is treated as no attestation data, as is a missing entry.
		if (attn != null && !attn.equals("p"))
		{
			return attn;
		}
		return null;
	}

	@Override
	public String getAttestationType()
	{
		return "SurrogateBasic";
	}

	@Override
	public String getAlgorithm()
	{
		return "SHA256withECDSA";
	}

	protected Class getEnroll()
	{
		return enrollClass;
	}

	protected Class getAuthenticate()
	{
		return authenticateClass;
	}

	protected void flagReenroll() throws Exception
	{
		StorageUtils.getDefaultStorage(getContext()).writeReenrolFlag(getContext(),getID());
	}

	/**
	 * Reading the flag consumes it, so one successful reenroll permits one enrollment flow and the
	 * next check returns false.
	 */
	protected boolean isEnrollAllowed() throws Exception
	{
		boolean enrollAllowed = false;
		Storage storage = StorageUtils.getDefaultStorage(getContext());
		if (storage.isReenrolFlagPresent(getContext(), getID()))
		{
			enrollAllowed = true;
			storage.removeReenrolFlag(getContext(), getID());
		}
		return enrollAllowed;
	}

	@Override
	public String getPublicKeyType()
	{
		return "EC";
	}

	@Override
	public String getPublicKeyFormat()
	{
		return "X.509";
	}
}
