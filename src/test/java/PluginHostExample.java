import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.syroren.im.HMRTest;
import com.syroren.im._internals.services.upload.UploadServiceImp;
import com.syroren.im.model.chat.contents.Text;
import com.yy.android.small.pluginbase.IPluginManager;
import com.yy.android.sniper.api.darts.DartsApi;
import com.yy.core.IpluginImCore;
import com.yy.core.auth.AuthCoreImpl;
import com.yy.core.auth.IAuthCore;
import com.yy.mobile.config.BasicConfig;
import com.yy.mobile.plugin.dreamerim.PluginEntryPoint;
import com.yy.mobile.plugin.dreamerim.PluginTestSupport;
import com.yy.mobile.plugin.dreamerim.R;
import com.yy.mobile.plugin.dreamerim.ui.im.MessageTabFragment;
import com.yy.mobile.plugin.dreamerim.ui.im.chat.PersonalChatActivity;
import com.yy.yylogger.Logger;
import com.yy.yylogger.mode.Autonomous;
import com.yymobile.core.CoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.FileServer;
import backend.ImServer;
import backend.LogService;
import backend.Users;

import static com.yy.mobile.plugin.dreamerim.PluginTestSupport.text;

/** Plays the host app: starts the plug-in, logs Alice in, lets Bob write to her and shows her screens. */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {

    @Test
    public void run() throws Exception {
        BasicConfig.getInstance().setAppContext(RuntimeEnvironment.getApplication());
        PluginEntryPoint.INSTANCE.initialize(new IPluginManager() {
        });
        // The host's settings: the SDK's file server and the logger's servers, here the stand-in backend's.
        UploadServiceImp.serverUrl = FileServer.baseUrl();
        Logger.setServerUrls(LogService.baseUrl() + "upload", LogService.baseUrl() + "add.do");
        Autonomous.tokenUrl = LogService.baseUrl() + "token/";
        Users.add(1001, "Alice", "");
        Users.add(1002, "Bob", "");
        ((AuthCoreImpl) CoreManager.getCore(IAuthCore.class)).login(1001);
        IpluginImCore im = DartsApi.getDartsNullable(IpluginImCore.class);
        im.initChatService();
        HMRTest.await(im::isImOpened);
        System.out.println("Alice logged in, IM opened: " + im.isImOpened());

        ImServer.sendAs(1002, 1001, PluginTestSupport.wire(new Text("Hi Alice, it's Bob")));

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MessageTabFragment()).commitNow();
        ListView tab = host.findViewById(R.id.conversation_list);
        HMRTest.await(() -> tab.getChildCount() > 0 && !text(tab.getChildAt(0), R.id.tv_title).isEmpty());
        System.out.println("Message tab:");
        for (int i = 0; i < tab.getChildCount(); i++) {
            View row = tab.getChildAt(i);
            System.out.println("  " + text(row, R.id.tv_title) + ": " + text(row, R.id.tv_sub_title)
                    + " (unread " + text(row, R.id.tv_unread) + ")");
        }

        im.openPersonalChat(host, 1002, 1);
        ListView chat = PluginTestSupport.open(host, PersonalChatActivity.class).get().findViewById(R.id.list);
        HMRTest.await(() -> chat.getChildCount() > 0);
        System.out.println("Personal chat with Bob:");
        for (int i = 0; i < chat.getChildCount(); i++) {
            System.out.println("  " + text(chat.getChildAt(i), R.id.tv_chatcontent));
        }

        ((AuthCoreImpl) CoreManager.getCore(IAuthCore.class)).logout();
        HMRTest.await(() -> !im.isImOpened());
        System.out.println("Alice logged out, IM opened: " + im.isImOpened());
    }
}
