/*
 * Bridges Cordova JavaScript calls to a FIDO UAF client SDK: execute routes each action string to
 * a private handler that reads its arguments from the JSONArray and answers through the given
 * CallbackContext. init must run first, because it creates the shared SDK instance and app id that
 * the SDK-backed handlers use. Registration and authentication take two steps. registerUser or
 * authenticateUser hands a request to the SDK and returns the SDK's response message to
 * JavaScript, and completeRegistration or completeAuthentication later passes a response and
 * numeric result back through notifyUafResult. Errors go out as JSON strings built by the two
 * getErrorJson overloads, while pinIsSetup and bioIsAvailable query Android system services
 * without the SDK.
 */
package matrix.cordova.auth;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.qualevik.fido.client.sdk.core.AuthenticationCallback;
import com.qualevik.fido.client.sdk.core.FidoSdkFactory;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationExCallback;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorReg;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;

import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin exposing FIDO UAF registration and authentication to JavaScript.
 */
public class Auth extends CordovaPlugin {

  /**
   * Set in init to the application's package name, which also forms the license asset name.
   */
  String APP_ID;
  String aaid;
  /**
   * Created in init; every SDK-backed action dereferences it, so those actions need init to have
   * run first.
   */
  private IFidoSdk FIDO_sdk;
      /**
       * Fetched again on each bioIsAvailable call; nothing else reads it.
       */
      private FingerprintManager mFingerPrintManager;

  /**
   * Dispatches on exact, case-sensitive action names. A handler returns true once it has answered
   * or will answer asynchronously, and false where it stopped early.
   */
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

    if (action.equals("init")) {
      return init(args, callbackContext);
    }
    if (action.equals("getAuthenticators")) {
      return getAuthenticators(args, callbackContext);
    }
    if (action.equals("registerUser")) {
      return registerUser(args, callbackContext);
    }
    if (action.equals("completeRegistration")) {
      return completeRegistration(args, callbackContext);
    }
    if (action.equals("authenticateUser")) {
      return authenticateUser(args, callbackContext);
    }
    if (action.equals("completeAuthentication")) {
              return completeAuthentication(args, callbackContext);
    }
    if (action.equals("deregisterUser")) {
              return deregisterUser(args, callbackContext);
    }
    if (action.equals("deregisterAll")) {
              return deregisterAll(args, callbackContext);
    }
      if (action.equals("pinIsSetup")) {
              return pinIsSetup(args, callbackContext);
      }
      if (action.equals("bioIsAvailable")) {
              return bioIsAvailable(args, callbackContext);
      }
    // Unknown actions get an error with code -1 and a false return, which Cordova treats as an
    // invalid action.
    callbackContext.error(getErrorJson("Auth::execute: action not found"));
    return false;


  }

  private boolean init(JSONArray args, final CallbackContext callbackContext) {
      FIDO_sdk = FidoSdkFactory.getFidoSdk(this.cordova.getActivity().getApplicationContext());
      APP_ID = this.cordova.getActivity().getApplicationContext().getPackageName();
    
    // Initialise the SDK with the license file. The LICENSE_FILE string is just the name of the file.
      Bundle startupParams = new Bundle();

      // setup default license, app id is package name
      String LICENSE_FILE =  APP_ID + ".license.txt";
      String license = "";
      // For a package com.example.app, the asset read is com.example.app.license.txt from the
      // app's assets.
      AssetManager assetManager = this.cordova.getActivity().getApplicationContext().getAssets();
      try{
        InputStream is = assetManager.open(LICENSE_FILE);
        // available() is taken as the asset's full length, and the bytes are decoded with the
        // platform default charset.
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        license = new String(buffer);
      } catch (IOException e) {
          // A missing asset ends init before the SDK is initialised, so neither SDK callback below
          // fires.
          callbackContext.error(getErrorJson("Auth::init: license file not available"));
          return false;
      }

      // The SDK reads the license text and the native-authenticator mode from these bundle keys.
      startupParams.putString("com.qualevik.sdk.license", license);
      startupParams.putString("com.qualevik.sdk.supportNativeAuthenticators", "NATIVE_ONLY");

      // Initialisation is asynchronous: the method returns true at once and JavaScript is answered
      // from one of the two callbacks below.
      FIDO_sdk.initialise(startupParams, new IUafInitialiseCallback() {

      @Override
      public void onUafInitialiseComplete() {
                // Logs the facet ID the SDK derives from the activity.
                Log.d("Auth Plugin", "**** facetID = : "+UafMessageUtils.getFacetId(cordova.getActivity()));

                    JSONObject emptyJSON = new JSONObject();

                    // Success carries an empty JSON object.
                    callbackContext.success(emptyJSON);
      }

      @Override
      public void onUafInitialiseFailed(int errorCode, String message) {
        // The SDK's numeric code and text are folded into the message, while the code field stays
        // -1.
        callbackContext.error(getErrorJson("Auth::init: fail:error " + errorCode + ", message: " + message));
      }
    });
    return true;

  }

  private boolean getAuthenticators(JSONArray args, CallbackContext callbackContext) {
    // Discovery runs synchronously here. Only authenticators whose AAID equals D409#0102 are
    // returned, each as an object with aaid, title and isRegistered.
    Authenticator[] authenticators = FIDO_sdk.discover().getAvailableAuthenticators();
  
      JSONObject returnObj = null;
        JSONArray aaidArr = new JSONArray();
    try {
      for (Authenticator authenticator : authenticators) {
        if( authenticator.getAaid().equals("D409#0102") ) {
          returnObj = new JSONObject();
          returnObj.put("aaid", authenticator.getAaid());
          returnObj.put("title", authenticator.getTitle());
          // Registration state is read through AuthenticatorReg, the type each matching entry is
          // cast to.
          AuthenticatorReg reg = (AuthenticatorReg) authenticator;
          returnObj.put("isRegistered", reg.isRegistered());
          aaidArr.put(returnObj); 
        }
      }
        // With no match the array is empty, and success still fires with [].
        callbackContext.success(aaidArr);
    } catch (JSONException e) {
        callbackContext.error(getErrorJson("Auth::getAthenticators: JSON error:aaidArr"));
        return false;
    }
    return true;

  }

  // generate register request
  private boolean registerUser(JSONArray args, final CallbackContext callbackContext) { 
      String regReq = "";
      try {
          // args[0] is the UAF registration request, passed to the SDK unchanged.
          regReq = args.getString(0);
      } catch (JSONException e) {
          callbackContext.error(getErrorJson("Auth::registerUser: JSON error:rqReq"));
          return false;
      }


      // The SDK drives registration through these callbacks: it asks which authenticator to use,
      // then reports completion or failure.
      FIDO_sdk.register(regReq, new IUafRegistrationExCallback() {
      @Override
      public void onUafRegistrationComplete(String completeRegReq) {
    
        JSONObject returnJSON = new JSONObject();
        try { 
          // completeRegReq is the SDK's response message, handed to JavaScript under this key.
          returnJSON.put("completeRegReq", completeRegReq);
          callbackContext.success(returnJSON);
        } catch (JSONException e) {
          callbackContext.error(getErrorJson("Auth::registerUser: JSON error: completeRegReq"));
        }
      }

      @Override
      public void onUafRegistrationFailed(com.qualevik.fido.client.sdk.core.Error error) {
                // SDK errors keep their own code and authenticator, unlike the -1 errors raised by
                // the plugin itself.
                callbackContext.error(getErrorJson(error));
      }

      @Override
      public void chooseAuthenticator(Authenticator[][] alternatives, IChooseAuthenticatorCallback chooseCB) {

        // The length checks come first so that alternatives[0][0] is never read from an empty
        // array. If the first choice is not the expected AAID, JavaScript gets an error and the
        // choice is declined, which ends the SDK's operation.
        if ( (alternatives.length == 0) || (alternatives[0].length == 0) || !alternatives[0][0].getAaid().equals("D409#0102")) {
          callbackContext.error(getErrorJson("Auth::registerUser chooseCB: authenticator match error"));
          chooseCB.onChooseAuthenticatorComplete((Authenticator[]) null);
          return;
        }
        // Only the first alternative set is offered, even when the SDK lists several.
        chooseCB.onChooseAuthenticatorComplete(alternatives[0]);        
      }

      // These two events are ignored.
      @Override
      public void onServerData(String serverData, IServerDataAuthenticateCallback serverDataCallback) {}

      @Override
      public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedAuthenticators) {}
    });

      return true;
  }

  /**
   * Second step of registration. args[0] is the response string and args[1] a numeric string that
   * must fit a short (-32768 to 32767); for example, "1200" becomes 1200. Both go to
   * notifyUafResult.
   */
  private boolean completeRegistration(JSONArray args, CallbackContext callbackContext) {
      String response = "";
      short result = 0;
      try {
          response = args.getString(0);
          result = Short.parseShort(args.getString(1));
      } catch (JSONException e) {
          callbackContext.error(getErrorJson("Auth::completeRegistration: JSON error:rqReq"));
          return false;
      }
      FIDO_sdk.notifyUafResult(response,result);
      // Success is sent as soon as the notify call returns and carries no result from the SDK.
      callbackContext.success();
      return true;
  }

  /**
   * Follows the same flow as registerUser but with an authentication request, and the response
   * comes back under completeAuthReq.
   */
  private boolean authenticateUser(JSONArray args, final CallbackContext callbackContext) {
    String authRequest = "";

    try {
      authRequest = args.getString(0);
    } catch (JSONException e) {
      callbackContext.error(getErrorJson("Auth::autehnticateUser: JSON error authRequest"));
      return false;
    }

      FIDO_sdk.authenticate(authRequest, new com.qualevik.fido.client.sdk.core.AuthenticationCallback()  {
        @Override
        public void chooseAuthenticator(Authenticator[][] alternatives, IChooseAuthenticatorCallback chooseCB) {
          
          // Uses the same guard as registration: empty alternatives, or a first choice other than
          // D409#0102, send an error and decline the choice.
          if ( (alternatives.length == 0) || (alternatives[0].length == 0) || !alternatives[0][0].getAaid().equals("D409#0102")) {
            callbackContext.error(getErrorJson("Auth::authenticateUser chooseCB: authenticator match error"));
            chooseCB.onChooseAuthenticatorComplete((Authenticator[]) null);
            return;
          }
          chooseCB.onChooseAuthenticatorComplete(alternatives[0]);        
        }

        @Override
        public void onUafAuthenticationComplete(String completeAuthReq) {

    
          JSONObject returnJSON = new JSONObject();
        try {
          returnJSON.put("completeAuthReq", completeAuthReq);
          callbackContext.success(returnJSON);
        } catch (JSONException e) {
          callbackContext.error(getErrorJson("Auth::autehnticateUser: JSON error completeAuthReq"));
        }
      }

        @Override
        public void onUafAuthenticationFailed(com.qualevik.fido.client.sdk.core.Error error) {
          // SDK failure details reach JavaScript with the SDK's code and authenticator.
          callbackContext.error(getErrorJson(error));
    }});

      return true;
  }

  /**
   * Mirrors completeRegistration for the authentication response, with the same short-range rule
   * for args[1].
   */
  private boolean completeAuthentication(JSONArray args, CallbackContext callbackContext) {
      String completeAuthReq = "";
      short result = 0;
      try {
          completeAuthReq = args.getString(0);
          result = Short.parseShort(args.getString(1));
      } catch (JSONException e) {
          callbackContext.error(getErrorJson("Auth::completeAuthentication: JSON error:rqReq"));
          return false;
      }
      FIDO_sdk.notifyUafResult(completeAuthReq,result);
      callbackContext.success();
      return true;
  }

  private boolean deregisterUser(JSONArray args, final CallbackContext callbackContext) {
      String aaid = null;
      try {
          // args[0] is passed to the SDK's deregister call; this local shadows the aaid field,
          // which stays unchanged.
          aaid = args.getString(0);
      } catch (JSONException e) {
          e.printStackTrace();
          callbackContext.error(getErrorJson("Auth::deregister: arg not found"));
          return false;
      }

      FIDO_sdk.deregister(aaid, new IUafDeregistrationCallback() {

                  @Override
                  public void onUafDeregistrationComplete() {
        
                    callbackContext.success();
                  }
                  @Override
                  public void onUafDeregistrationFailed(int errorCode, String message) {

                    // Only the message is reported: errorCode is dropped, and the string overload
                    // sets code -1.
                    callbackContext.error(getErrorJson(message));
                  }
               });
      return true;
  }

  
  private boolean deregisterAll(JSONArray args, final CallbackContext callbackContext) {
    // Calls the SDK's reset and reports its outcome through the same callback type as
    // deregisterUser.
    FIDO_sdk.reset(new IUafDeregistrationCallback() {

                @Override
                public void onUafDeregistrationComplete() {

                  callbackContext.success();
                }

                @Override
                public void onUafDeregistrationFailed(int errorCode, String message) {

          callbackContext.error(getErrorJson(message));
        }
               
             });
      return true;
  }

  /**
   * Serialises an SDK error as message, code and authenticator; if building the JSON throws, an
   * empty string is returned instead.
   */
  private String getErrorJson(com.qualevik.fido.client.sdk.core.Error error) {
      String ret = "";
      JSONObject obj = new JSONObject();
      try {
             obj.put("message", error.getMessage());
        obj.put("code", error.getCode());
        obj.put("authenticator", error.getAuthenticator());
        ret = obj.toString();
      } catch (Exception e) {
      }

      return ret;
    }


  /**
   * Errors raised by the plugin always use code -1 and carry no authenticator field.
   */
  private String getErrorJson(String message) {
      String ret = "";
      JSONObject obj = new JSONObject();
      try {
             obj.put("message", message);
        obj.put("code", -1);
        ret = obj.toString();
      } catch (Exception e) {
        Log.e("auth", "getErrorJson()");
      }

      return ret;
    }    

      // Reports whether the device is protected by a PIN, pattern or password
      private boolean pinIsSetup(JSONArray args, CallbackContext callbackContext) {
              Context appContext = this.cordova.getActivity().getApplicationContext();
              boolean secureCredentialFlag = false;
              boolean isSetup = false;
              
              // isDeviceSecure, available from API 23, checks only the screen lock; earlier
              // versions use isKeyguardSecure, which is also true when the SIM is locked.
              if(android.os.Build.VERSION.SDK_INT >= 23)
              secureCredentialFlag = true;
              
              KeyguardManager mKeyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
              if(secureCredentialFlag)
                isSetup = mKeyguardManager.isDeviceSecure();
              else
                isSetup = mKeyguardManager.isKeyguardSecure();
              

        JSONObject obj = new JSONObject();
        try {
          // Both branches send success; only the boolean under pinIsSetup differs.
          if(isSetup) {
              obj.put("pinIsSetup", true);
          callbackContext.success(obj);
          return true;
          }
          else {
            obj.put("pinIsSetup", false);
            callbackContext.success(obj);
            return true;
          }
      } catch (JSONException e) {
          callbackContext.error(getErrorJson("Auth::pinIsSetup: JSON error"));
          return false;
      }
      
      }

      // simply check to see if device supports bio & has a fingerprint setup
      private boolean bioIsAvailable(JSONArray args, CallbackContext callbackContext) {
      // getSystemService(Class) and FingerprintManager need API 23.
      Context appContext = this.cordova.getActivity().getApplicationContext();

              mFingerPrintManager =  appContext.getSystemService(FingerprintManager.class);

        JSONObject obj = new JSONObject();

              try {
                boolean supportsBio = mFingerPrintManager.isHardwareDetected();
                boolean enrolledIsAvailable = mFingerPrintManager.hasEnrolledFingerprints();    //user has a fingerprint enrolled.
                // Hardware presence and enrolment are reported separately. A device with a sensor
                // but no enrolled finger gives isHardwareDetected true and hasEnrolled false.
                obj.put("isHardwareDetected", supportsBio);
                obj.put("hasEnrolled", enrolledIsAvailable);
              } catch (Exception e) {
                return false;
              }
              // Success carries both flags even when both are false.
              callbackContext.success(obj);
              return true;

      }
}
