/*
 * Core module loader. initModule logs a welcome table with the SDK version and appId. getServices
 * supplies the core services, including the PrefStorage singleton and a LoggerService.
 * LoggerService depends on Channel and does the core registrations in its initService: content
 * codecs, string forms for user, group and app-session IDs, chat sending and parsing extensions,
 * and two MQ sources. Its open and close join and leave the yylogger channel with the current
 * user's id.
 */
package com.syroren.im._internals;

import android.support.annotation.NonNull;

import com.syroren.im.HMR;
import com.syroren.im._internals.blacklist.BlacklistServiceImpl;
import com.syroren.im._internals.channel.ChannelStateServiceImp;
import com.syroren.im._internals.chatsvc.ChatServiceImpl;
import com.syroren.im._internals.chatsvc.MessageParser;
import com.syroren.im._internals.chatsvc.RPCSendAppSessionMessage;
import com.syroren.im._internals.chatsvc.RPCSendMessage;
import com.syroren.im._internals.groupsvc.GroupServiceImp;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.mq.MQServiceImpl;
import com.syroren.im._internals.mq.Source;
import com.syroren.im._internals.proto.Im;
import com.syroren.im._internals.roaming.RoamingServiceImpl;
import com.syroren.im._internals.services.upload.UploadServiceImp;
import com.syroren.im._internals.services.user.UserService;
import com.syroren.im._internals.shared.AsciiTable;
import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im._internals.user.UserServiceImpl;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.PushContent;
import com.syroren.im.model.chat.contents.Audio;
import com.syroren.im.model.chat.contents.Image;
import com.syroren.im.model.chat.contents.Text;
import com.syroren.im.model.chat.contents.Video;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.model.id.AppSession;
import com.syroren.im.model.id.Group;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.Identifiable;
import com.syroren.im.model.id.User;
import com.syroren.im.service.BlacklistService;
import com.syroren.im.service.Channel;
import com.syroren.im.service.ChannelStateService;
import com.syroren.im.service.ChatService;
import com.syroren.im.service.GroupService;
import com.syroren.im.service.MQService;
import com.syroren.im.service.RoamingService;
import com.syroren.im.service.UploadService;
import com.yy.yylogger.Logger;
import com.yy.yylogger.mode.Delegate;
import com.yy.yylogger.mode.IChannelMode;
import com.yy.yylogger.scope.ScopeAll;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class SPCoreModuleLoader implements ServiceProvider.ModuleLoader {

    @Override
    public void initModule() {
        showInitMessage();
    }

    @Override
    public Map<Class, ServiceProvider.Service> getServices() {
        return new HashMap<Class, ServiceProvider.Service>() {
            {
                put(BlacklistService.class, new BlacklistServiceImpl());
                // Unlike the other entries this is not a new object: every call returns the same
                // PrefStorage singleton.
                put(PrefStorage.class, PrefStorage.storage());
                put(UserService.class, new UserServiceImpl());
                put(MQService.class, new MQServiceImpl());
                put(ChatService.class, new ChatServiceImpl());
                // Besides the logger, this service performs the codec, ID and chat registrations
                // below in its initService.
                put(LoggerService.class, new LoggerService());
                put(UploadService.class, new UploadServiceImp());
                put(RoamingService.class, new RoamingServiceImpl());
                put(ChannelStateService.class, new ChannelStateServiceImp());
                put(GroupService.class, new GroupServiceImp());
            }
        };
    }

    private static void showInitMessage() {
        AsciiTable.log(40, "Welcome to Hummer",
                new String[][]{
                        {"version", HMR.getVersion()},
                        {"appId", String.valueOf(HMRContext.appId)}
                });
    }

    private static void registerChatContentCodecs() {
        Text.registerCodecs();
        Image.registerCodecs();
        Audio.registerCodecs();
        Video.registerCodecs();
    }

    private static void registerIdExtensions() {
        registerUserIdExtension();
    }

    private static void registerUserIdExtension() {
        IDFactory.registerExtension(new IDFactory.Extension() {

            @Override
            public Identifiable makeId(String source) {
                // "user_42" becomes User 42, since substring(5) drops "user_"; "group_7" becomes
                // Group 7 through substring(6).
                if (source.matches("^user_\\d+$")) {
                    return new User(Long.parseLong(source.substring(5)));
                }
                if(source.matches("^group_\\d+$")) {
                    return new Group(Long.parseLong(source.substring(6)));
                }
                // Matches "app_" anywhere and splits on "_": "app_5_chat" gives id 5 and type
                // "chat", and only parts[2] is kept, so "app_5_a_b" has type "a". A non-numeric id
                // makes parseLong throw NumberFormatException.
                if (source.contains("app_")) {
                    String[] parts = source.split("_");
                    // Expected form: app_<id>_<type>
                    if (parts.length < 3) {
                        Log.e("SPCoreModuleLoader", Trace.once()
                                .method("IDFactory.Extension")
                                .msg("AppSession").info("error", "[Format error]: format should be app/xxx"));
                        return null;
                    }
                    long id = Long.parseLong(parts[1]);
                    String type = parts[2];
                    return new AppSession(type,id);
                }
                // Strings in no known form give null.
                return null;
            }

            @Override
            public String makeString(Identifiable id) {
                // Inverse of makeId: User 42 gives "user_42", Group 7 gives "group_7", and
                // AppSession with id 5 and type "chat" gives "app_5_chat". Any other type gives
                // null.
                if (id instanceof User) {
                    return String.format(Locale.US, "%s_%d", "user", id.getId());
                }
                if(id instanceof Group) {
                    return String.format(Locale.US,"%s_%d","group", id.getId());
                }
                if (id instanceof AppSession){
                    return String.format(Locale.US, "%s_%d_%s","app",id.getId(),((AppSession)id).getType());
                }
                return null;
            }
        });
    }

    private static void registerChatServiceExtensions() {
        ChatServiceImpl.registerSendingExtension(new ChatServiceImpl.SendingExtension() {
            // A User-to-User message uses RPCSendMessage, any message to an AppSession uses
            // RPCSendAppSessionMessage, and every other pairing, such as a Group receiver, yields
            // null.
            @Override
            public Channel.RPC makeSendingRPC(Message message,
                                              RichCompletion completion) {
                //TODO 没有判断群聊
                return  message.getSender() instanceof User && message.getReceiver() instanceof User
                        ? new RPCSendMessage(message, completion)
                        : message.getReceiver() instanceof AppSession
                        ? new RPCSendAppSessionMessage(message, completion)
                        : null;
            }
        });

        ChatServiceImpl.registerParserExtension(new ChatServiceImpl.ParserExtension() {
            @Override
            public Message parseMessage(Im.Msg originalMsg, Source source) {
                // Protobuf's forNumber returns null for an action number it does not know, and
                // that null is passed on to MessageParser.
                return MessageParser.parseContent(originalMsg.getContent(),
                        originalMsg.getTimestamp(),
                        Im.Action.forNumber(originalMsg.getAction()));
            }

            private PushContent parsePushContent(Im.OsPushMsg pushMsg) {
                if (pushMsg == null) {
                    return null;
                }
                return new PushContent(pushMsg.getTitle(),
                        pushMsg.getContent(),
                        pushMsg.getPayload().toByteArray(),
                        pushMsg.getIcon());
            }

            @Override
            public Message parseMessage(String messageId,
                                        String cid,
                                        byte[] payload) {
                return null;
            }

            @Override
            public String toString() {
                return "Core";
            }
        });
    }

    static class LoggerService implements ServiceProvider.Service {
        @Override
        public Class[] staticDependencies() {
            return null;
        }

        @Override
        public Class[] inherentDynamicDependencies() {
            return new Class[]{
                    Channel.class
            };
        }

        @Override
        public Class[] plantingDynamicDependencies() {
            return null;
        }

        @Override
        public void initService() {
            // Registrations run here, inside service init, rather than in the loader's initModule.
            registerChatContentCodecs();
            registerIdExtensions();
            registerChatServiceExtensions();

            // Fetches MQService through HMR.getService and adds one private and one shared message
            // source.
            MQService mqService = HMR.getService(MQService.class);
            mqService.addSource(new Source(new Source.Private(null, null, 300000L)));
            mqService.addSource(new Source(new Source.Shared(1L, null)));
        }

        @Override
        public void openService(@NonNull RichCompletion completion) {
            // Joins the yylogger channel under the current user's id. Both callbacks are empty, so
            // the completion succeeds at once whatever the join result.
            Logger.join(new Delegate(), HMR.getMe().getId(), new ScopeAll(), new IChannelMode.LoginCallback() {
                @Override
                public void failed(int code, int subCode, String message) {

                }

                @Override
                public void success(String result) {

                }
            });
            CompletionUtils.dispatchSuccess(completion);
        }

        @Override
        public void closeService() {
            // Leaves the yylogger channel; success and failure are ignored alike.
            Logger.leave(new IChannelMode.LogoutCallback() {
                @Override
                public void failed(int code, int subCode, String message) {

                }

                @Override
                public void success(String result) {

                }
            });
        }

    }

}
