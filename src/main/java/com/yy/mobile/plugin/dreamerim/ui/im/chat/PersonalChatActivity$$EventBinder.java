/*
 * Routes two kinds of event-bus events to a PersonalChatActivity. registerEvents subscribes one
 * shared consumer to both event types and stores the target. projectEventConsume then picks the
 * matching handler on the target by the event's runtime type. The invoke flag guards both steps:
 * it limits subscription to a single run and blocks delivery while it is false.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.chat;

import com.yy.android.sniper.api.event.EventProxy;
import com.yy.core.im.eventargs.OnBlackUserEventArgs;
import com.yy.mobile.RxBus;
import com.yy.peiwan.events.OnReportPersonOrImEventArgs;

public class PersonalChatActivity$$EventBinder extends EventProxy<PersonalChatActivity> {

		@Override
		public void bindEvent(Object object) {
			// The cast throws ClassCastException for any object that is not a
			// PersonalChatActivity.
			registerEvents((PersonalChatActivity)object);
		}

		public void projectEventConsume(Object projectEventInstance) {
			// Events that arrive while the flag is false are dropped, and neither handler runs.
			if (invoke.get()){
				if (projectEventInstance instanceof OnReportPersonOrImEventArgs) {
					target.onReportResult((OnReportPersonOrImEventArgs) projectEventInstance);
				}
				if (projectEventInstance instanceof OnBlackUserEventArgs) {
					target.onBlackUserEvent((OnBlackUserEventArgs) projectEventInstance);
				}
			}
		}

		public void registerEvents(final PersonalChatActivity targetInstance) {

			// Only the first call flips the flag and subscribes. Later calls leave the target and
			// subscriptions unchanged, so each event type is delivered once per event.
			if (invoke.compareAndSet(false,true)){

				target = targetInstance;


				mSniperDisposableList.add(RxBus.getDefault().register(
								OnReportPersonOrImEventArgs.class,
								true, true)
								.subscribe(mProjectConsumer));
				mSniperDisposableList.add(RxBus.getDefault().register(
								OnBlackUserEventArgs.class,
								true, true)
								.subscribe(mProjectConsumer));
			}

		}

	}
