import java.nio.file.*;
public class V5 { public static void main(String[] a) throws Exception {
  net.neoforged.fml.loading.FMLPaths.CONFIGDIR.set(Path.of(a[0]));
  var server = new net.minecraft.server.MinecraftServer();
  dev.frogs.stellarcrates.StellarCrates.Events.serverStarted(new net.neoforged.neoforge.event.server.ServerStartedEvent(server));
  System.out.println("started");
  for (int i = 0; i < 5; i++) server.tick();
  dev.frogs.stellarcrates.StellarCrates.Events.serverStopping(new net.neoforged.neoforge.event.server.ServerStoppingEvent(server));
  System.out.println("stopped");
}}
