/*
 * Holds the settings for one OCR server session: URL, case id, service kind, token and transport
 * flags. Every field except socket options lives in the instance and can be changed through its
 * setters. Socket options are passed through to the process-wide SNSocketOptionsManager singleton,
 * so they are shared by all instances.
 */
package nornemex.ocr.hybridocr.network;

import androidx.annotation.NonNull;

import io.socket.client.IO;

import java.net.URL;

/**
 * Encapsulates all of the connection params needed in establishing connection with the OCR server
 */
public class SNHybridOCRConnectionParams {
    private final String TAG = this.getClass().getName();

    private URL url;
    private String token;
    private String caseId;
    private SNHybridOCRService ocrService;
    /**
     * Starts true, while the other flags start false.
     */
    private boolean isSecure = true;
    private boolean devMode;
    private boolean saveLogsToFile;
    private boolean forcePolling;

    public SNHybridOCRConnectionParams(URL url, String caseId, SNHybridOCRService ocrService) {
        this.url = url;
        this.caseId = caseId;
        this.ocrService = ocrService;
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCaseId() {
        return caseId;
    }

    public void setCaseId(String caseId) {
        this.caseId = caseId;
    }

    public SNHybridOCRService getOcrService() {
        return ocrService;
    }

    public void setOcrService(SNHybridOCRService ocrService) {
        this.ocrService = ocrService;
    }

    public boolean isSecure() {
        return isSecure;
    }

    public void setSecure(boolean secure) {
        isSecure = secure;
    }

    public boolean isDevMode() {
        return devMode;
    }

    public void setDevMode(boolean devMode) {
        this.devMode = devMode;
    }

    public boolean isSaveLogsToFile() {
        return saveLogsToFile;
    }

    public void setSaveLogsToFile(boolean saveLogsToFile) {
        this.saveLogsToFile = saveLogsToFile;
    }

    public boolean isForcePolling() {
        return forcePolling;
    }

    public void setForcePolling(boolean forcePolling) {
        this.forcePolling = forcePolling;
    }

    /**
     * Stored on the shared manager, not on this object, so the last call from any instance wins.
     */
    public void setSocketOptions(IO.Options options) {
        SNSocketOptionsManager.getInstance().setOptions(options);
    }

    /**
     * Returns whatever the shared manager holds, which may come from another instance.
     */
    public IO.Options getSocketOptions() {
        return SNSocketOptionsManager.getInstance().getOptions();
    }

    @Override
    @NonNull
    public String toString() {
        // Puts each field on its own line under the class name.
        return "SNHybridOCRConnectionParams" + "\n"
                + " url=" + url + "\n"
                + " token='" + token + '\'' + "\n"
                + " caseId='" + caseId + '\'' + "\n"
                + " ocrService=" + ocrService + "\n"
                + " isSecure=" + isSecure + "\n"
                + " devMode=" + devMode + "\n"
                + " saveLogsToFile=" + saveLogsToFile + "\n"
                + " forcePolling=" + forcePolling;
    }
}
