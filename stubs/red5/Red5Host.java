// This machine's stand-in setup of the Red5 host: starts Red5's own Launcher, which loads
// classpath:/red5.xml from this folder. Run through start.sh.
public class Red5Host {
	public static void main(String[] args) throws Exception {
		new org.red5.server.Launcher().launch();
	}
}
