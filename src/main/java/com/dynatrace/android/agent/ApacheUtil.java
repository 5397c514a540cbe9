/*
 * Adds the request-tag header to Apache HTTP requests and reads it back. The action-bound
 * tagRequest also records a placeholder custom segment as a child of the action, which ties the
 * tagged request to that action. The other overload only sets the header, and only while capture
 * is on.
 */
package com.dynatrace.android.agent;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

public class ApacheUtil {
    public static String fetchWebReqTag(HttpRequest httprequest) {
        if (httprequest == null) return null;
        try {
            // The last header under the tag name is wrapped in a one-element array, so
            // headers.length - 1 is always 0. Any exception from the lookup leads to null.
            Header[] headers = {httprequest.getLastHeader(Dynatrace.getRequestTagHeader())};
            if (headers[headers.length - 1] != null) {
                return headers[headers.length - 1].getValue();
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static WebReqTag tagRequest(DTXActionImpl action, HttpRequest request) {
        WebReqTag wrt;
        // Tags only when the action's preconditions hold, the request is non-null and the
        // session's privacy rules allow web-request events. Otherwise the request is left as is
        // and null is returned.
        if (action.getPreconditions() && request != null &&  action.session.getPrivacyRules().shouldCollectEvent(EventType.WEB_REQUEST)) {
            wrt = action.getInternalRequestTag();
            if (wrt == null) return wrt;
            // setHeader overwrites an existing tag header rather than adding a second one.
            request.setHeader(Dynatrace.getRequestTagHeader(), wrt.toString());
            CustomSegment customSegment = new CustomSegment(wrt.toString(), 110, EventType.PLACEHOLDER, action.getTagId(),
                    action.session, action.serverId);
            // the placeholder event as a child event to the action scope
            action.addChildEvent(customSegment);
            return wrt;
        }
        return null;
    }

    public static WebReqTag tagRequest(HttpRequest httprequest) {
        if (Dynatrace.getCaptureStatus() && httprequest != null) {
            WebReqTag wrt = AgentUtil.getRequestTag();
            if (wrt == null) return wrt;
            httprequest.setHeader(Dynatrace.getRequestTagHeader(), wrt.toString());
            return wrt;
        }
        return null;
    }
}
