/*
 * Connects a MessageTabFragment to the OpenHummerSuccessEventArgs events posted on AppEventBus.
 * registerEvents stores the fragment and subscribes once. After that, projectEventConsume forwards
 * each such event to onOpenHummerSuccess.
 */
package com.yy.mobile.plugin.dreamerim.ui.im;

import com.yy.android.sniper.api.event.EventProxy;
import com.yy.mobile.AppEventBus;
import com.yy.mobile.plugin.dreamerim.core.event.OpenHummerSuccessEventArgs;

public class MessageTabFragment$$EventBinder extends EventProxy<MessageTabFragment> {

		@Override
		public void bindEvent(Object object) {
			registerEvents((MessageTabFragment)object);
		}

		public void projectEventConsume(Object projectEventInstance) {
			// Events are dropped until invoke is true, and any other event class is ignored.
			if (invoke.get()){
				if (projectEventInstance instanceof OpenHummerSuccessEventArgs) {
					target.onOpenHummerSuccess((OpenHummerSuccessEventArgs) projectEventInstance);
				}
			}
		}

		public void registerEvents(final MessageTabFragment targetInstance) {

			// compareAndSet makes a repeated call do nothing while invoke stays true, so the
			// binder does not subscribe twice.
			if (invoke.compareAndSet(false,true)){

				target = targetInstance;

				// ImSdkManager posts this event on AppEventBus.
				mSniperDisposableList.add(AppEventBus.getDefault().register(
								OpenHummerSuccessEventArgs.class,
								true, true)
								.subscribe(mProjectConsumer));
			}

		}

	}
