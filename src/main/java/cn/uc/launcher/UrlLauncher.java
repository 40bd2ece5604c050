package cn.uc.launcher;

import cn.uc.application.app.WebClient;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

public class UrlLauncher
{
    private static Class webClientClass;

    public static boolean launchInvocation(String path)
    {
        try
        {
            String fileUrl = new StringBuffer().append("file://").append(path).toString();
            // The class is looked up once and cached; if it is missing, NoClassDefFoundError is
            // raised, and the Exception handler below does not catch it.
            Class clazz = (webClientClass == null ? (webClientClass = loadClassOrFail("cn.uc.application.app.WebClient")) : webClientClass);
            Registry.getRegistry(clazz.getName()).invoke(new Invocation(fileUrl));
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

    public static boolean openPlatformUrl(String path)
    {
        String fileUrl = new StringBuffer().append("file://").append(path).toString();
        try
        {
            // If instance is still null, the resulting NullPointerException is caught and the
            // method returns false.
            WebClient.instance.platformRequest(fileUrl);
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

    private static Class loadClassOrFail(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
