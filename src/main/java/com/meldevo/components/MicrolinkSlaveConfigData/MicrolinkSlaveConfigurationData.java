/*
 * Reads MicroLink communication settings and a bypass modifier from permanent storage under one
 * component id, and loads the MicroLink usage map from a serialized master dictionary file. Each
 * storage getter falls back to a fixed default when the read throws StorageEntryException, and the
 * protocol and port getters also fall back when the stored value has the wrong type. The usage map
 * is rebuilt from disk on every call. The file's Hashtable is deserialized, its MicroLink entry is
 * decompressed into a map, and the map's version and an MD5 of the compressed bytes are logged.
 */
package com.meldevo.components.MicrolinkSlaveConfigData;

import com.meldevo.components.MicrolinkSlave.utils.SerializationCompressUtil;
import com.meldevo.interfaces.IMicrolinkSlaveConfigData;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.util.CompabilityObjectInputStream;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

public class MicrolinkSlaveConfigurationData implements IMicrolinkSlaveConfigData
{
	private static final Logger theLogger = Logger.getLogger(MicrolinkSlaveConfigurationData.class);
    public static final String kProtocolIdKey = "ProtocolId";
    public static final String kSerialPortKey = "SerialPort";
    private static final String kMasterDictKey = "MicroLinkPowerSource.MasterDictionary";
    private static final String kMasterDictFile = "conf.dat";
    private IPermanentStorage thePermanentStorage;
    /**
     * Every storage read in this class pairs this id with one of the key constants.
     */
    private ComponentID theMicroLinkComponentId = new ComponentID("MicroLinkPowerSource");
    private static final String kBypassCommandedKey = "LynxDSPBypassCommanded";
    
    public MicrolinkSlaveConfigurationData(  final IPermanentStorage aPS)
	{
		this.thePermanentStorage = aPS;
	}
	
    @Override
    public Map<String, Serializable> getMicrolinkUsageMap()
    {
    	return getTheMicrolinkUsageMap();
    }
    
    @Override
	public boolean getIsUsbDevice()
    {
    	// Starts true, so a failed read and a stored value that is not an Integer both yield USB;
    	// only an Integer other than 4 yields false.
    	boolean aRetVal = true;
        try
        {
            Object thePsVal = thePermanentStorage.readData(theMicroLinkComponentId, kProtocolIdKey);
            if (thePsVal instanceof Integer)
            {
                // protocol id 4 denotes USB communication
            	aRetVal = ((Integer)thePsVal) == 4;
            	theLogger.debug("getIsUsbdevice returns " + aRetVal);
            }
        }
        catch (StorageEntryException e)
        {
        	theLogger.info("Could not read Communication Protocol from permanent Storage, defaulting to USB");
        }
        
        return aRetVal;
    }
	
    @Override
    public String getPortName()
    {
    	// The empty string is returned when the read fails or the stored value is not a String.
    	String aRetVal = "";
        try
        {
            Object thePsVal = thePermanentStorage.readData(theMicroLinkComponentId, kSerialPortKey);
            if (thePsVal instanceof String)
            {
            	aRetVal = (String)thePsVal;
            }
        }
        catch (StorageEntryException e)
        {
        	theLogger.info("Could not read Communication Port from permanent Storage");
        }
        
        theLogger.debug("getPortName returns " + aRetVal);
        
        return aRetVal;
     }

	@Override
	public Integer getLynxDspCommandedBypassModifierfromPS() {
		// Stays 0 only when the read throws; otherwise whatever readData returns is passed back
		// through an Integer cast.
		Integer aLynxDspCommandedModifier = 0;
		try{
			aLynxDspCommandedModifier = (Integer)thePermanentStorage.readData(theMicroLinkComponentId, kBypassCommandedKey );
		}catch(StorageEntryException e)
		{
			theLogger.debug("Unable to retrieve Lynx DSP Commanded Modifier from PS"); 
		}
		return aLynxDspCommandedModifier;
	}
	
	 @SuppressWarnings("unchecked")
	private Map<String, Serializable> getTheMicrolinkUsageMap()
    {
        // Null is returned whenever any step below fails, so callers must handle a missing map.
        Map<String, Serializable> aMicrolinkUsageDictionaryItem = null;
        Hashtable<String, Object> theMasterDictionaryItem = null;
        // read Micro Link dictionary from disk
        try
        {            
        	// The class resource, resolved relative to this class's package, is tried first, and
        	// the working-directory file is the fallback. If that file is absent, FileInputStream
        	// throws and the outer catch returns null.
        	InputStream is =  this.getClass().getResourceAsStream(kMasterDictFile);	
            if (is == null)
            {
            	is = new FileInputStream(kMasterDictFile);
            }
            if (is != null)
            {
                // Try-with-resources closes both streams even when readObject throws.
                try (InputStream theInputStream = is; ObjectInputStream theObjectInputStream = new CompabilityObjectInputStream(theInputStream))
                {
                	theMasterDictionaryItem = (Hashtable<String, Object>)theObjectInputStream.readObject();
                }
            }
            else
            {
            	theLogger.error("problem retrieving MasterDictionary - file not found");
            }
            
            if (theMasterDictionaryItem != null)
            {
                // The MicroLink map is stored under this key as a compressed byte array, so any
                // other type is reported as the wrong format.
                Object microLinkDictItem = theMasterDictionaryItem.get(kMasterDictKey);
                if (microLinkDictItem instanceof byte[])
                {
                    aMicrolinkUsageDictionaryItem = (Map<String, Serializable>)SerializationCompressUtil.byteArray2object((byte[])microLinkDictItem);	
                    // The version and hash are computed from the same entry, so the log ties the
                    // loaded map to the exact bytes it came from.
                    theLogger.info(String.format("Version: %s(%s)", getDictVersion(aMicrolinkUsageDictionaryItem), toHashString((byte[])microLinkDictItem)));
                }
                else
                {
                	theLogger.error("problem retrieving MasterDictionary - incorrect format");
                }
            }
        }
        catch (Exception e)
        {
        	theLogger.error("problem retrieving MasterDictionary", e);
        }
        
        return aMicrolinkUsageDictionaryItem;
    }
    
    private static Object getDictVersion(Map<String, Serializable> aDict) 
    {
	    // Fallback label, used when the map has no String under Version.
	    Object aRetVal = "< 22";
	    Object theValue = aDict.get("Version");
	    if (theValue instanceof String)
	    {
	    	aRetVal = theValue;
	    }
	    return aRetVal;
    }
  
    private static String toHashString(byte[] aContent)
    {
    	String theHashString = "n/a";
    	    // compute digest
    	StringBuilder theDigest = null;
    	try
	    {
    	    // MD5 yields 16 bytes, so the result is 32 uppercase hex digits.
    	    MessageDigest md = MessageDigest.getInstance("MD5");
    	    md.update(aContent);
    	
    	    byte[] digest = md.digest();
    	    theDigest = new StringBuilder();
    	    for (byte b : digest)
    	    {
    		    // Each byte becomes two uppercase hex digits, and Formatter treats a negative byte
    		    // as unsigned, so -1 prints FF and 10 prints 0A.
    		    theDigest.append(String.format("%1$02X", b));
    	    }
    	}
    	catch (NoSuchAlgorithmException e)
    	{		
    		theLogger.debug("Exception thrown during digest computation of MasterDictionary: " + e);
    	}
    	
   	    // theDigest stays null only if MD5 is unavailable; n/a is returned in that case.
   	    if (theDigest != null)
   	    {
   	    	theHashString = theDigest.toString();
   	    }
   	    
   	    return theHashString;
    }
}
