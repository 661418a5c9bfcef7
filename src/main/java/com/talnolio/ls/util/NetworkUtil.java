package com.talnolio.ls.util;

import controllers.routes;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.core.enhancers.PropertiesEnhancer;
import play.mvc.Http;

@PropertiesEnhancer.RewrittenAccessor
@PropertiesEnhancer.GeneratedAccessor
public class NetworkUtil {

	private static final Logger log = LoggerFactory.getLogger(NetworkUtil.class);
	
	/**
	 * This matches the Arrays.toString form of exactly six signed integers of 1 to 3 digits each,
	 * for example "[20, -89, 2, 15, 173, 10]".
	 */
	private static final Pattern REGEX_MAC_ADDRESS_CONVERTED_BY_ARRAYS_TO_STR = Pattern.compile("^\\[\\s*([-]?\\d{1,3})\\s*,\\s*([-]?\\d{1,3})\\s*,\\s*([-]?\\d{1,3})\\s*,\\s*([-]?\\d{1,3})\\s*,\\s*([-]?\\d{1,3})\\s*,\\s*([-]?\\d{1,3})\\s*\\]$");
	
	/**
	 * The array index is the rank, and a lower rank sorts first. A name with no matching prefix
	 * gets rank 9, after "vbox".
	 */
	private static final String[] NET_INTERFACE_NAME_PRIORITY = new String[] {
		"eth", "en", "wlan", "wireless", "rai", "apcli", "br", "lo", "vbox"
	};
	
	
	public static boolean isEthernet(NetworkInterface i) {
		if (i==null)
			return false;
		
		String origName = i.getName();
		if (origName==null)
			return false;
		String s = origName.toLowerCase(Locale.ENGLISH);
		return s.startsWith("eth") || s.startsWith("en"); // "en" as used e.g. on Macs
	}

    public static String getMACAddress(final boolean sortFoundInterfacesForPriority) {
        try {
            final Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
            
            List<NetworkInterface> list = new ArrayList<NetworkInterface>();
            while (networks.hasMoreElements()) {
            	list.add(networks.nextElement());
            }
            
            if (sortFoundInterfacesForPriority) {
                // This copy keeps the system order. The sorted order is used only when its first
                // entry is an eth or en interface.
                final NetworkInterface[] backup = list.toArray(new NetworkInterface[list.size()]);
            	
            	// Collections.sort is stable, so interfaces with equal rank keep their relative
            	// system order.
            	Collections.sort(list, new Comparator<NetworkInterface>() {
    				@Override
    				public int compare(final NetworkInterface o1, final NetworkInterface o2) {
    					String ni1 = o1.getName().toLowerCase(Locale.ENGLISH);
    					String ni2 = o2.getName().toLowerCase(Locale.ENGLISH);
    					
    					int priority1 = 0;
    					int priority2 = 0;

    					for (String s : NET_INTERFACE_NAME_PRIORITY) {
							if (ni1.startsWith(s))
								break;
							else
								priority1++;
    					}
    					
    					for (String s : NET_INTERFACE_NAME_PRIORITY) {
							if (ni2.startsWith(s))
								break;
							else
								priority2++;
    					}

    					if (priority1==priority2)
    						return 0;
    					return priority1<priority2?-1:1;
    				}
    			});
            	
            	if (!list.isEmpty()) {
            		NetworkInterface ni = list.get(0);
            		if (!isEthernet(ni)) {
            			// move back to original list
            			list.clear();
            			for (NetworkInterface i : backup)
            				list.add(i);
            		}
            	}
            	
            }

            for (NetworkInterface network : list) {
                final byte[] bytes = network.getHardwareAddress();
                if ((bytes != null) && (bytes.length > 0)) {
                    // The result is in Arrays.toString form, e.g. "[20, 89, 2, 15, 173, 10]".
                    // hasMACAddress compares against this same format.
                    return Arrays.toString(bytes);
                }
            }
        } catch (final Exception e) {
            // Any failure, including a null enumeration, gives null, just as when no interface has
            // a hardware address.
            return null;
        }
        return null;
    }

    /**
     * Returns string representation of MAC address given into the method as byte array. Produces lowercase hex pairs
     * separated by colons. Example of such MAC address value is "20:68:9d:94:1d:11".
     * 
     * @param macAddress byte array with mac address which should be converted to string representation. Can be null,
     *            in that case "null" will be returned.
     * @return string representation of MAC address (always not null).
     */
    public static String macAddressToString(final byte[] macAddress) {
    	StringBuilder result = new StringBuilder(20);
    	if (macAddress == null)
    		result.append("null");
    	else {
    		for (int i = 0; i < macAddress.length; i++) {
    			if (result.length() > 0)
    				result.append(':');
    			// Masking with 0xFF turns the signed byte into 0..255. For example, -83 becomes
    			// "ad" instead of a negative hex value.
    			String hex = Integer.toHexString(macAddress[i] & 0xFF);
    			if (hex.length() < 2)
    				result.append('0');
    			result.append(hex);
			}
    	}
		return result.toString();
    }
    
    /**
     * In case if someone received MAC address string in the Arrays.toString representation of a byte array (something like this "[20, 89, 2, 15, 173, 10]"),
     * this method can turn it into the more user friendly colon separated form which unifies MACs.
     * 
     * @param arrayToStringMac string possibly being an String representation of byte array like "[20, 89, 2, 15, 173, 10]" or not. 
     * @return user friendly string representation of MAC address if parsing will be successful. In case of failure, also for any other
     * string, arrayToStringMac will be returned untouched.
     * Also in case if null will be passed to the method - null will be returned.
     *  
     */
    public static String convertArrayToStringIntoNormalMacIfPossible(String arrayToStringMac) {
    	if (arrayToStringMac == null)
    		return null;
    	Matcher matcher = REGEX_MAC_ADDRESS_CONVERTED_BY_ARRAYS_TO_STR.matcher(arrayToStringMac.trim());
    	if(matcher.matches()) {
    		try {
    			byte[] result = new byte[6];
    			for (int i = 0; i < 6; i++) {
    				// The cast wraps values above 127. For example, 173 becomes -83, which prints
    				// as "ad". Values outside -128..255 also wrap without an error.
    				result[i] = (byte)Integer.parseInt(matcher.group(i+1));
    			}
    			return macAddressToString(result);
    		} catch (Exception ex) {
    			return arrayToStringMac;
    		}
    	} else {
    		return arrayToStringMac;
    	}
    }

    public static boolean isMacAddressLocallyAdministered(byte[] macAddress) {
    	if (macAddress == null)
    		throw new NullPointerException("Mac address is null");
    	if (macAddress.length != 6)
    		throw new IllegalArgumentException("Argument is not a mac address");
    	// Bit 0x02 of the first octet marks a locally administered address. For example, 0x02 sets
    	// it and 0x00 does not.
    	return (macAddress[0] & 2) != 0;
    }

    /**
     * Collects all MAC addresses detected on the machine, returning them along with interface names in a text buffer.
     * 
     * @param ignoreVirtual if the flag is true, the method will ignore virtual sub interfaces and will not compute them.
     * @param interfacesTextListBuffer StringBuilder for collecting all the MACs in a textual representation along with
     *            interface names. Can be null, in this case no such object will be filled with any data.
     * 
     * @return a list of Mac Address value as byte array[6]. Never returned null. Also never returned byte arrays with
     *         length other than 6. If no networks found in a system will be returned an empty list.
     * 
     */
    public static List<byte[]> collectMacAddresses(boolean ignoreVirtual, StringBuilder interfacesTextListBuffer) {
        List<byte[]> result = new ArrayList<byte[]>();
        Stack<Enumeration<NetworkInterface>> deviceStack = new Stack<Enumeration<NetworkInterface>>();
        try {
            Enumeration<NetworkInterface> foundInterfaces = NetworkInterface.getNetworkInterfaces();
            if (foundInterfaces == null) {
                log.warn("There is not any detected network interface on the machine");
                return result;
            }
            // The stack walks interfaces depth-first. Each sub-interface enumeration is pushed and
            // then popped once it is exhausted.
            deviceStack.push(NetworkInterface.getNetworkInterfaces());
        } catch (Exception ex) {
            log.error("Can't get network interfaces", ex);
            return result;
        }
        Enumeration<NetworkInterface> foundSubInterfaces;
        while (!deviceStack.isEmpty()) {
            if (deviceStack.peek().hasMoreElements()) {
                NetworkInterface in = deviceStack.peek().nextElement();
                // A skipped virtual interface contributes neither its MAC nor its sub-interfaces.
                if (in.isVirtual() && ignoreVirtual) {
                    // skipping virtual interfaces. The found interface - is subinterface.
                    continue;
                }

                try {
                    byte[] deviceMacAddress = in.getHardwareAddress();
                    // Only 6-byte addresses are kept, which guarantees the documented element
                    // length.
                    if (deviceMacAddress != null && deviceMacAddress.length == 6) {
                        result.add(deviceMacAddress);
                        if (interfacesTextListBuffer != null) {
                        	if (interfacesTextListBuffer.length() > 0)
                        		interfacesTextListBuffer.append('\n');
                        	interfacesTextListBuffer.append(
                                    
                                            in.getName() + " (" + in.getDisplayName() + "):\t"
                                            + macAddressToString(deviceMacAddress)
                            );
                        }
                    }
                } catch (Exception exx) {
                    log.error("Can't get hardware addresses for a network interface", exx);
                }

                // it's time to collect subinterfaces
                try {
                    foundSubInterfaces = in.getSubInterfaces();
                    if (foundSubInterfaces != null) {
                        deviceStack.push(foundSubInterfaces);
                    }
                } catch (Exception exx) {
                    log.error("Can't get subinterfaces", exx);
                }

            } else {
                // We reached here, because the collection has been exhausted.
                deviceStack.pop();
            }
        }
        return result;
    }
	
	public static boolean hasMACAddress(String address) {
		
		try {
			final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				
	            final NetworkInterface networkInterface = networkInterfaces.nextElement();
	            final byte[] bytes = networkInterface.getHardwareAddress();
	            if ((bytes != null) && (bytes.length > 0)) {
	            	// The address must be in the exact Arrays.toString form produced by
	            	// getMACAddress, including spaces.
	            	if (Arrays.toString(bytes).equals(address)) {
	            		return true;
	            	}
	            } 
			}
			
			return false;
		} catch (final Exception e) {
			return false;
		}
	}
	
    public static String getMyUrl() {
    	String URL = routes.Dashboard.index().absoluteURL(Http.Context.current().request());
    	
    	// check if request is proxied over https
    	String[] forwarded = Http.Context.current().request().headers().get("X-Forwarded-Proto");
    	// Only a first header value of "https" switches the scheme; only the scheme is replaced.
    	if (forwarded != null && "https".equals(forwarded[0]))
    		URL = URL.replaceFirst("^http:", "https:");
    	
    	// chomp "/"
    	String strippedUrl = StringUtils.stripEnd(URL, "/");
    	log.debug("I detected my own url. I think it is: " + strippedUrl);
    	return strippedUrl;
    }
	
	/**
	 * An optional comma with surrounding spaces, then one run of characters that are neither
	 * spaces nor commas. Empty entries between commas produce nothing.
	 */
	private static final Pattern ADDRESS_COMMA_SEPARATED = Pattern.compile("\\s*\\,?\\s*([^\\s,]+)");
	
	/**
	 * Splits input string by comma into addresses list, ignoring leading and trailing whitespaces around each address.
	 * If current String doesn't contain any commas then the trimmed input String will be returned as a single element Array, except
	 * if input string is null - in this case method will return null as well.
	 * 
	 * @param str
	 *            descriptive string with addresses that should be parsed by the method.
	 * @return parsed addresses
	 */
	public static String[] parseCommaSeparatedAddresses(String str) {
		if (str == null) {
			return null;
		}

		String[] result;

		// The regex path runs only when a comma is present. Otherwise the whole trimmed string
		// becomes one element, even if it contains spaces.
		if (str.indexOf(',') >= 0) {
			Matcher m = ADDRESS_COMMA_SEPARATED.matcher(str);
			List<String> list = new ArrayList<String>();
			while (m.find()) {
				list.add(m.group(1));
			}
			result = list.toArray(new String[list.size()]);
		} else {
			// it means, that there is only one address in the configured string.
			result = new String[] { str.trim() };
		}

		return result;
	}
	
    /**
     * The method detects, if a host address belongs to localhost, or to this machine.
     * The input string can be host address, or comma separated list consisting of sequence of host addresses. 
     * 
     * @param address by the variable is meant host address string (Example: "127.0.0.1, localhost"). The method parses
     * this list and returns true if any of the elements (addresses) belongs to current machine.
     * 
     * @return true, if any of the provided elements (addresses) belongs to current machine.
     */
    public static boolean isLocalhost(String address) {
        String addresses[] = parseCommaSeparatedAddresses(address);
        InetAddress addr;
        boolean result = false;

        for (String a : addresses) {
            try {
                // getByName may do a DNS lookup. Unresolvable names are logged and count as not
                // local.
                addr = InetAddress.getByName(a);
                result = isThisMyIpAddress(addr);
            } catch (UnknownHostException ex) {
            	log.info("UnknownHostException : [" + a + ']', ex); // Host cannot be determined. Wrong Host
            }
            // The loop stops at the first address that belongs to this machine.
            if (result) {
            	break;
            }
        }
        return result;
    }
    
    private static boolean isThisMyIpAddress(InetAddress addr) {
        // Check if the address is a valid special local or loop back
        if (addr.isAnyLocalAddress() || addr.isLoopbackAddress())
            return true;
        // Check if the address is defined on any interface
        try {
            // A non-null result means the address is bound to some interface on this machine.
            return NetworkInterface.getByInetAddress(addr) != null;
        } catch (SocketException e) {
            return false;
        }
    }
    
}
