package util;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Example host: plays the part of the web page that embeds the applet.
 * It creates the applet, calls init(), calls the method named by the first
 * argument with the other arguments (missing ones are null), prints what it
 * returns and exits.
 */
public class AppletHost
{
	public static void main(String[] args) throws Exception
	{
		GeniisysAppletUtil applet = new GeniisysAppletUtil();
		applet.init();
		for (Method method : GeniisysAppletUtil.class.getDeclaredMethods())
		{
			if (method.getName().equals(args[0]))
			{
				// Parameters beyond the given arguments are padded with null. Every declared
				// overload with that name is invoked.
				Object result = method.invoke(applet, (Object[]) Arrays.copyOfRange(args, 1, 1 + method.getParameterCount()));
				if (result != null)
				{
					System.out.println(result);
				}
			}
		}
		// Exits explicitly so leftover threads cannot keep the process running.
		System.exit(0);
	}
}
