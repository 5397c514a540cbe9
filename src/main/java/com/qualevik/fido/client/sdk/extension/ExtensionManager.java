/*
 * Coordinates response-extension generation for a UAF session, status extensions, and filtering of
 * incoming extensions. onRequest runs every synchronous provider on a background AsyncTask and
 * adds each Bundle to the shared ExtensionRegistry. Back on the main thread, it chains the
 * asynchronous fallback handlers one at a time through currentIndex. It then filters the registry
 * and signals success with callback.onError(null). An ExtensionException stops the chain and is
 * reported, while other exceptions are logged and skipped. setSettings must be called before
 * onRequest.
 */
package com.qualevik.fido.client.sdk.extension;

import android.os.AsyncTask;
import android.os.Bundle;

import com.qualevik.fido.client.sdk.authenticator.AuthenticationRequestParams;
import com.qualevik.fido.client.sdk.authenticator.UafSession;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.Extension;
import com.qualevik.fido.client.sdk.state.ExtensionProcessor;

import java.util.ArrayList;
import java.util.List;

public class ExtensionManager implements ExtensionListener {

	/**
	 * Position in fallbackGenerators of the handler now running. It is shared state, so two
	 * overlapping onRequest chains would advance the same index.
	 */
	private int currentIndex;
	private ExtensionRegistry settings;
	private List<ExtensionProvider> generators;
	private List<ExtensionRequestHandler> fallbackGenerators;
	private List<ExtensionProcessor> statusExtensions;

	@Override
	public void onRequest(UafSession request, ExceptionListener callback) {
		GenerateExtensionsTask generateExtensionsTask = new GenerateExtensionsTask(request, callback);
		generateExtensionsTask.execute();
	}

	private class GenerateExtensionsTask extends AsyncTask<Void, Void, Exception> {

		private final UafSession request;
		private final ExceptionListener callback;

		GenerateExtensionsTask(UafSession createRequest, ExceptionListener callback) {
			request = createRequest;
			this.callback = callback;
		}

		@Override
		protected Exception doInBackground(Void... params) {
			Exception exceptionOccurred = null;
			if (generators!=null) {
				for (ExtensionProvider provider : generators) {
					try {
						Logger.debug("Attempt to generate extensions using: " + provider.getClass().getName());
						Bundle bundle = provider.provideBundle(request);
						// The bundle is passed on even when null, which the providers here return
						// when their setting is off.
						settings.addResponseExtensions(bundle);
					} catch (ExtensionException e) {
						Logger.error("Critical failure to generate extensions using " + provider.getClass().getName());
						exceptionOccurred = e;
						break;
					} catch (Exception e) {
						Logger.error("Failed to generate extensions using " + provider.getClass().getName());
						Logger.error(Logger.stackTraceToString(e));
					}
				}
			}
			return exceptionOccurred;
		}

		@Override
		protected void onPostExecute(Exception exceptionOccurred) {
			if (exceptionOccurred!=null) {
				callback.onError(exceptionOccurred);
			} else if (fallbackGenerators!=null && fallbackGenerators.size()>0) {
				//Run the first fallback generator
				currentIndex = 0;
				runGenerator(request, callback);
			} else {
				//No fallbacks so just signal that we are finished
				settings.filterResponseExtensions();
				callback.onError(null);
			}
		}

		@Override
		protected void onCancelled() {
			callback.onError(new RuntimeException("Generate extensions task cancelled."));
		}
	}

	private void runGenerator(final UafSession request, final ExceptionListener callback) {
		Logger.debug("Attempt to generate extensions using: " + fallbackGenerators.get(currentIndex).getClass().getName());
		// The next handler starts only after the current one calls back, so handlers run strictly
		// in list order. A handler that never calls back leaves the caller's callback waiting.
		fallbackGenerators.get(currentIndex).handle(request, new ResultCallback() {
			@Override
			public void onError(Exception e) {
				if (e instanceof ExtensionException) {
					Logger.error("Critical failure to generate extensions using "
							+ fallbackGenerators.get(currentIndex).getClass().getName());
					callback.onError(e);
				} else {
					Logger.error("Failed to generate extensions using " + fallbackGenerators.get(currentIndex).getClass().getName());
					Logger.error(Logger.stackTraceToString(e));
					advanceToNextGenerator(request, callback);
				}
			}

			@Override
			public void onSuccess(Bundle result) {
				settings.addResponseExtensions(result);
				advanceToNextGenerator(request, callback);
			}
		});
	}

	//Move to the next fallback provider (if any) otherwise finish
	private void advanceToNextGenerator(UafSession request, ExceptionListener callback) {
		//Run the next generator if any
		currentIndex++;
		// With two fallbacks, the index goes 0, then 1, then 2. At 2 it equals the size, so the
		// registry is filtered and success is signalled.
		if (currentIndex==fallbackGenerators.size()) {
			//No fallbacks left so just signal that we are finished
			settings.filterResponseExtensions();
			callback.onError(null);
		} else {
			//Run the next generator
			runGenerator(request, callback);
		}
	}

	@Override
	public void onResult(AuthenticationRequestParams arg0) {
		if (statusExtensions!=null) {
			for (ExtensionProcessor processor : statusExtensions) {
				try {
					Logger.debug("Attempt to generate status extensions using " + processor.getClass().getName());
					settings.addDaonExtensions(processor.process(arg0));
				} catch (ExtensionException e) {
					Logger.error("Critical failure to generate status extensions using " + processor.getClass().getName());
					throw e;
				} catch (Exception e) {
					Logger.error("Failed to generate status extensions using " + processor.getClass().getName());
					Logger.error(Logger.stackTraceToString(e));
				}
			}
		}
	}

	@Override
	public Extension[] processExtensions(Extension[] arg0) {
		Extension[] returnExtensions = null;
		if (arg0==null) {
			return returnExtensions;
		} else {
			List<Extension> returnList = new ArrayList<>();
			for (Extension extension : arg0) {
				if (!extension.id.startsWith("com.qualevik")) {
					returnList.add(extension);
				}
			}
			if (returnList.size()==0 ) {
				return returnExtensions;
			} else {
				returnExtensions = returnList.toArray(new Extension[returnList.size()]);
			}
		}
		return returnExtensions;
	}

	public void setSettings(ExtensionRegistry settings) {
		this.settings = settings;
	}

	public void setStatusExtensions(List<ExtensionProcessor> statusExtensions) {
		this.statusExtensions = statusExtensions;
	}

	public void setGenerators(List<ExtensionProvider> generators) {
		this.generators = generators;
	}

	public void setFallbackGenerators(List<ExtensionRequestHandler> fallbackGenerators) {
		this.fallbackGenerators = fallbackGenerators;
	}
}
