// Example host, a stand-in for the capture agent: loads the plug-in on a media folder and runs its services from stdin.
package cattura.stubs.host;

import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.proxies.DataStorageProxy;
import cattura.agents.configuration.model.proxies.TaskQueueProxy;
import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.utils.parsing.JSON;
import cattura.utils.settings.Settings;

import com.cattura.share.processor.Processor.Factory.Service;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * Usage: ExampleHost MEDIA_FOLDER. Each sub-folder of MEDIA_FOLDER is a media package holding one audio or
 * video file. Settings and the data store are kept in MEDIA_FOLDER/.host. Each stdin line is
 * "service [args]"; end of input ends the host.
 */
public final class ExampleHost {

    public static final String                  PLUGIN_CLASS = "cattura.integration.stt.amazon.AmazonTranscribePlugin";

    public static void                          main(String[] args) throws Exception {
        Object plugin = load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank())  continue;
            try {
                System.out.println(new JSON.Default().stringify(call(plugin, line)).getOrRethrow());
            } catch (Exception ex) {
                System.out.println("error: " + ex);
            }
        }
        System.exit(0);
    }

    /** Creates the plug-in, sets its injected fields and calls its load method. */
    public static Object                        load(File mediaFolder) throws Exception {
        File dataFolder = new File(mediaFolder, ".host");
        dataFolder.mkdirs();

        Facade facade = (Facade) Facade.getInstance(UUID.randomUUID().toString(), Facade::new);
        facade.registerProxy(new TaskQueueProxy());
        facade.registerProxy(new MediaPackageProxy(mediaFolder));
        facade.registerCommand("CLEAR_TRANSCRIPT", () -> new SimpleCommand() {
            @Override
            public void                         execute(INotification notification) {
                File root = new File(mediaFolder, (String) notification.getBody());
                new File(root, "transcription.json").delete();
                new File(root, "machine-transcription.json").delete();
            }
        });
        facade.registerCommand("EMIT_EVENT", () -> new SimpleCommand() {
            @Override
            public void                         execute(INotification notification) {
                System.out.println("EMIT_EVENT " + notification.getBody());
            }
        });

        Class<?> type = Class.forName(PLUGIN_CLASS);
        Object plugin = type.getConstructor().newInstance();
        for (Field field : type.getDeclaredFields()) {
            Object value =
                    field.isAnnotationPresent(Plugin.Inject.SystemSettings.class) ? new Settings.Default(new File(dataFolder, "system-settings.json"))
                  : field.isAnnotationPresent(Plugin.Inject.UserSettings.class)   ? new Settings.Default(new File(dataFolder, "user-settings.json"))
                  : field.isAnnotationPresent(Plugin.Inject.Facade.class)         ? facade
                  : field.isAnnotationPresent(Plugin.Inject.Info.class)           ? new PluginInfo.Configuration(PLUGIN_CLASS)
                  : field.isAnnotationPresent(Plugin.Inject.DataStore.class)      ? new DataStorageProxy.Store(new File(dataFolder, "store.json"))
                  : null;
            if (value == null)  continue;
            field.setAccessible(true);
            field.set(plugin, value);
        }
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(Plugin.On.Load.class))  method.invoke(plugin);
        }
        return plugin;
    }

    /** Calls the service named by the line's first word with the rest as its String, boolean or int arguments. */
    public static Object                        call(Object plugin, String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        for (Method method : plugin.getClass().getMethods()) {
            if (!method.isAnnotationPresent(Service.class) || !method.getName().equals(words[0])
                    || method.getParameterCount() != args.length)  continue;
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Class<?> param = method.getParameterTypes()[i];
                values[i] = param == boolean.class ? Boolean.valueOf(args[i])
                          : param == int.class     ? Integer.valueOf(args[i])
                          : args[i];
            }
            try {
                return method.invoke(plugin, values);
            } catch (InvocationTargetException ex) {
                throw (Exception) ex.getCause();
            }
        }
        throw new NoSuchMethodException("no service " + words[0] + " with " + args.length + " arguments");
    }
}
