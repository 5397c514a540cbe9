/*
 * Turns an authenticator status code into an SDK error code and message. Two static tables map the
 * same status codes, and each new mapper picks one of them when it is built, based on a settings
 * flag. After that, getCode and getMessage only read the chosen error and the stored detail.
 */
package com.qualevik.fido.client.sdk.core.error;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fidosdklib.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps authenticator status codes to SDK errors.
 */
public class ErrorMapper
{
   /**
    * Extended table; it differs from the standard one only for 1006, 1008, 2001 and 2002, which
    * get their own errors instead of UNEXPECTED_ERROR.
    */
   private static Map<Integer, Error> extendedErrors = new HashMap<Integer, Error>();
   private static Map<Integer, Error> standardErrors;
   
   /**
    * The mapped error, which is never null, since unmapped codes fall back to UNEXPECTED_ERROR.
    */
   private Error error;
   private String detail;

   static {
      extendedErrors.put(0, Error.NO_ERROR);
      extendedErrors.put(1003, Error.KEY_DISAPPEARED_PERMANENTLY);
      extendedErrors.put(5, Error.USER_CANCELLED);
      extendedErrors.put(1002, Error.AUTHENTICATOR_ACCESS_DENIED);
      extendedErrors.put(1, Error.INSUFFICIENT_AUTHENTICATOR_RESOURCES);
      extendedErrors.put(1007, Error.AUTHENTICATOR_ACCESS_DENIED);
      extendedErrors.put(7, Error.USER_LOCKOUT);
      extendedErrors.put(1004, Error.UNEXPECTED_ERROR);
      extendedErrors.put(1005, Error.KEY_DISAPPEARED_PERMANENTLY);
      extendedErrors.put(1001, Error.USER_NOT_ENROLLED);
      extendedErrors.put(4, Error.INSUFFICIENT_AUTHENTICATOR_RESOURCES);
      extendedErrors.put(1009, Error.AUTHENTICATOR_ACCESS_DENIED);
      extendedErrors.put(1006, Error.SIGNATURE_FAILURE);
      extendedErrors.put(3, Error.USER_NOT_RESPONSIVE);
      extendedErrors.put(2, Error.UNEXPECTED_ERROR);
      extendedErrors.put(1008, Error.USER_NOT_AUTHENTICATED);
      extendedErrors.put(1010, Error.BACKUP_AUTHENTICATOR_CHOSEN);
      extendedErrors.put(2001, Error.VERIFICATION_FAILED);
      extendedErrors.put(2002, Error.ENROL_FAILED);
      extendedErrors.put(2003, Error.AUTHENTICATOR_ACCESS_DENIED);
      extendedErrors.put(2004, Error.USER_NOT_ENROLLED);
      extendedErrors.put(2005, Error.KEY_DISAPPEARED_PERMANENTLY);

      standardErrors = new HashMap<Integer, Error>();
      standardErrors.put(0, Error.NO_ERROR);
      standardErrors.put(1003, Error.KEY_DISAPPEARED_PERMANENTLY);
      standardErrors.put(5, Error.USER_CANCELLED);
      standardErrors.put(1002, Error.AUTHENTICATOR_ACCESS_DENIED);
      standardErrors.put(1, Error.INSUFFICIENT_AUTHENTICATOR_RESOURCES);
      standardErrors.put(1007, Error.AUTHENTICATOR_ACCESS_DENIED);
      standardErrors.put(7, Error.USER_LOCKOUT);
      standardErrors.put(1004, Error.UNEXPECTED_ERROR);
      standardErrors.put(1005, Error.KEY_DISAPPEARED_PERMANENTLY);
      standardErrors.put(1001, Error.USER_NOT_ENROLLED);
      standardErrors.put(4, Error.INSUFFICIENT_AUTHENTICATOR_RESOURCES);
      standardErrors.put(1009, Error.AUTHENTICATOR_ACCESS_DENIED);
      standardErrors.put(1006, Error.UNEXPECTED_ERROR);
      standardErrors.put(3, Error.USER_NOT_RESPONSIVE);
      standardErrors.put(2, Error.UNEXPECTED_ERROR);
      standardErrors.put(1008, Error.UNEXPECTED_ERROR);
      standardErrors.put(1010, Error.BACKUP_AUTHENTICATOR_CHOSEN);
      standardErrors.put(2001, Error.UNEXPECTED_ERROR);
      standardErrors.put(2002, Error.UNEXPECTED_ERROR);
      standardErrors.put(2003, Error.AUTHENTICATOR_ACCESS_DENIED);
      standardErrors.put(2004, Error.USER_NOT_ENROLLED);
      standardErrors.put(2005, Error.KEY_DISAPPEARED_PERMANENTLY);
   }
   
   public ErrorMapper(int result, String detail) {
      Map<Integer, Error> errors; 
      
      // The flag is read again on every construction, so a settings change applies to the next
      // mapper. parseBoolean gives true only for "true" in any case, so any other text selects the
      // standard table.
      if (Boolean.parseBoolean(SettingsHolder.getSettings().getStringOrDefault("com.qualevik.sdk.extendedErrorCodes", "false"))) {
         errors = extendedErrors;
      } else {
         errors = standardErrors;
      }
      
      // An unmapped code, such as 9999, becomes UNEXPECTED_ERROR in both tables. For example, 1006
      // gives SIGNATURE_FAILURE only when extended codes are on.
      if (errors.containsKey(result)) {
         error = errors.get(result);
      } else {
         error = Error.UNEXPECTED_ERROR;
      }
      this.detail = detail;
   }

   /**
    * Returns the mapped error's code, not the raw status, so both 1002 and 1007 report
    * AUTHENTICATOR_ACCESS_DENIED's code.
    */
   public int getCode()
   {
      return error.getCode();
   }
   
   public String getMessage()
   {
      // A cancellation always returns the fixed cancel message and ignores any detail.
      if (error.getCode() == Error.USER_CANCELLED.getCode()) {
    	  return Error.USER_CANCELLED.getMessage();
      }
      if (detail == null) {
         // With no detail, the message falls back to the localized text from the SDK's context.
         return SdkState.getInstance().getContext().getString(R.string.authenticator_operation_failed);
      } else {
         return detail;
      }
   }
}
