package com.qualevik.fido.client.sdk.matching;

import java.util.List;

/**
 * Takes a list of policy matches and returns a filtered list.
 */
public interface ListFilter {

    List<PolicyMatch> applyFilter(List<PolicyMatch> matches);
}
