// The start: constructs the Tornado provider as the host does, exerts doTornadoService on a wing and prints the result.
import java.io.File;
import java.nio.file.Files;
import engineering.provider.tornado.*;
import sorcer.core.context.*;
import sorcer.service.*;
import sorcer.util.Sorcer;

new TornadoProviderImpl(new String[] { "tornado/provider.properties" }, null);
File wing = File.createTempFile("wing", ".mat");
Files.writeString(wing.toPath(), "sref = 120.0\nspan = 30.0\nar = 7.5\nmach = 0.3 0.6\ncl = 0.2 0.4 0.6\n");
Context context = new ServiceContext("Tornado request");
Contexts.putInValue(context, "in/value/tornado/input", wing.toURI().toURL(), Sorcer.getProperty("engineering.tornado.input.file"));
Task task = new Task("tornado", TornadoRemoteInterface.class, "doTornadoService", context).exert();
System.out.println(task.getContext());
/exit
