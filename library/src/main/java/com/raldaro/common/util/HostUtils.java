package com.raldaro.common.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Finds the names and addresses of this host.
 */
public final class HostUtils
{
    private static String sBestHostName;

    private HostUtils()
    {
    }

    /**
     * @return the fully qualified name of this host as far as it can be found, else "localhost";
     *         the same value on every call
     */
    public static synchronized String getBestHostName()
    {
        if (sBestHostName == null)
        {
            try
            {
                sBestHostName = InetAddress.getLocalHost().getCanonicalHostName();
            }
            catch (UnknownHostException e)
            {
                sBestHostName = "localhost";
            }
        }
        return sBestHostName;
    }

    /**
     * @return the host names (Strings) of all addresses of this host, and the best host name
     */
    public static Set getValidHostNames()
    {
        Set names = new HashSet();
        names.add(getBestHostName());
        for (Iterator it = getAddresses().iterator(); it.hasNext();)
        {
            names.add(((InetAddress) it.next()).getHostName());
        }
        return names;
    }

    /**
     * @return the InetAddresses of all network interfaces of this host and of its local host name
     */
    public static Set getValidInetAddresses() throws UnknownHostException
    {
        Set addresses = getAddresses();
        addresses.add(InetAddress.getLocalHost());
        return addresses;
    }

    private static Set getAddresses()
    {
        Set addresses = new HashSet();
        try
        {
            for (Iterator it = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator(); it.hasNext();)
            {
                addresses.addAll(Collections.list(((NetworkInterface) it.next()).getInetAddresses()));
            }
        }
        catch (SocketException e)
        {
            // no interface list: the local host name alone stands for this host
        }
        try
        {
            addresses.add(InetAddress.getLocalHost());
        }
        catch (UnknownHostException e)
        {
            // the interfaces alone stand for this host
        }
        return addresses;
    }

    /**
     * @param nameOrIp a host name or a literal IP address
     * @return true if it names this host
     */
    public static boolean isThisHost(String nameOrIp)
    {
        for (Iterator it = getValidHostNames().iterator(); it.hasNext();)
        {
            if (nameOrIp.equalsIgnoreCase((String) it.next()))
            {
                return true;
            }
        }
        try
        {
            InetAddress[] candidates = InetAddress.getAllByName(nameOrIp);
            Set addresses = getAddresses();
            for (int i = 0; i < candidates.length; i++)
            {
                if (candidates[i].isLoopbackAddress() || addresses.contains(candidates[i]))
                {
                    return true;
                }
            }
        }
        catch (UnknownHostException e)
        {
            // not a name of any host we can reach
        }
        return false;
    }

    /**
     * @return true if the text is a literal IPv4 address (dotted quad) or IPv6 address
     */
    public static boolean isValidIPAddress(String text)
    {
        return text.indexOf(':') < 0 ? isIPv4(text) : isIPv6(text);
    }

    private static boolean isIPv4(String text)
    {
        String[] parts = text.split("\\.", -1);
        if (parts.length != 4)
        {
            return false;
        }
        for (int i = 0; i < parts.length; i++)
        {
            if (parts[i].length() == 0 || parts[i].length() > 3 || !isDigits(parts[i], 10)
                    || Integer.parseInt(parts[i]) > 255)
            {
                return false;
            }
        }
        return true;
    }

    private static boolean isIPv6(String text)
    {
        int scope = text.indexOf('%');
        if (scope >= 0)
        {
            text = text.substring(0, scope);
        }
        int compressed = text.indexOf("::");
        if (compressed >= 0 && text.indexOf("::", compressed + 1) >= 0)
        {
            return false;
        }
        String[] groups = text.split(":", -1);
        int count = 0;
        for (int i = 0; i < groups.length; i++)
        {
            String group = groups[i];
            if (group.length() == 0)
            {
                // only the "::" (which may stand at either end) leaves empty groups
                if (compressed < 0 || (i == 0 && compressed != 0)
                        || (i == groups.length - 1 && compressed != text.length() - 2))
                {
                    return false;
                }
            }
            else if (i == groups.length - 1 && group.indexOf('.') >= 0)
            {
                if (!isIPv4(group))
                {
                    return false;
                }
                count += 2;
            }
            else if (group.length() > 4 || !isDigits(group, 16))
            {
                return false;
            }
            else
            {
                count++;
            }
        }
        return compressed < 0 ? count == 8 : count < 8;
    }

    private static boolean isDigits(String text, int radix)
    {
        for (int i = 0; i < text.length(); i++)
        {
            if (Character.digit(text.charAt(i), radix) < 0)
            {
                return false;
            }
        }
        return true;
    }
}
