/*
 * Drives a PC parallel port through native port I/O calls from a library that the static block
 * loads, working on a base address (0x378 unless set) plus fixed offsets: data at +0, status at
 * +1, control at +2, EPP address at +3 and the ECP extended control register (ECR) at +0x402. Each
 * no-argument method forwards to its address overload with the stored port. getPortType probes for
 * ECP, then EPP, then PS/2, then SPP by writing test patterns and reading them back, restoring the
 * registers it changed. configurePortForInput and configurePortForOutput use these probes to set
 * the ECP mode and control bit 5, which sets the direction of the data lines.
 */
package gardatec.parallel;

import java.io.File;

public class ParallelPort {
public ParallelPort() throws Exception {  openPort(); }
/**
 * The driver is checked before the address is stored, so a driver failure throws before any field
 * changes.
 */
public ParallelPort(int portaddr) throws Exception {  openPort(); setParallelPort(portaddr);}
	//dll management
    static boolean isDriverOpen = false;
	/**
	 * The flag is static, so the native driver check runs until it first succeeds in this JVM;
	 * after that, later instances skip it.
	 */
	void openPort() throws Exception {
		if (!isDriverOpen)
		{
			if (isInpOutDriverOpen())
		    {isDriverOpen=true;}
		else
		{throw new Exception("Can't initialize driver.");}
		}
	}
	//native methods
	public static native boolean isInpOutDriverOpen();
    /**
     * Writes data to port address.
     * [param] address - port address
     * [param] data    - a byte to write to port
     * [return] nothing
     */
	public static native void out64(short address,short data);
    /**
     * Reads data from port address.
     * [param] address - port address
     * [return] data a byte from port
     */
	public static native int  inp64(short address) ;
    /**
     *  Unloads the driver library
     */
    public static native int unload();

  

    //ECP/EPP/PS2 types
    public enum PortType
      {
	ECP,EPP,PS2,SPP, Unknown
      }
    /**
     * These values go into ECR bits 7..5 through setECPMode; mode 5 has no constant here.
     */
    public final int ECPModeSPP =0;    
    public final int ECPModePS2 =1;    
    public final int ECPModeFastCentronics=2;    
    public final int ECPModeECP =3;    
    public final int ECPModeEPP =4;    
    public final int ECPModeTest=6;    
    public final int ECPModeConfiguration =7;    
    /**
     * Returns the static message set while the library was being chosen; it stays unset when the
     * 64-bit Windows library loads.
     */
    public String getLoadingError(){return error;}
    int port = 0x378;
    public boolean portValid = false;
    static String error="";
  //LOAD DLL
    static {
    	// Runs once when the class loads, before any constructor, so native calls only work after
    	// a successful load. The library folder is lib/edrun, then edrun, then lib under the
    	// working directory, whichever exists first.
    	String OS =   System.getProperty("os.name").toLowerCase();
		String workDir = System.getProperty("user.dir");
		String libdir="";
		if(new File(workDir+"/lib/edrun").exists())libdir ="/lib/edrun";
			else if(new File(workDir+"/edrun").exists())libdir ="/edrun";
			else libdir ="/lib";
		if(OS.indexOf("win") >= 0){
			String arch = System.getProperty("os.arch");
			// Only Windows with "64" in os.arch loads anything; every other case just records an
			// error, and a later native call then throws UnsatisfiedLinkError.
			if(arch.contains("64"))System.load(workDir+libdir+"/ports/parallel/parport_x64.dll");
			else error = "Parallel port not supported on 32 bits machines.";
			}
		else error ="Parallel port not supported on Mac.";
       }
 
    /**
     * Marks the port valid without probing the hardware.
     */
    public void setParallelPort(int port) throws Exception {
		this.port=port;
		portValid=true;
    }

    public void setParallelPort(String port) {
    	// Expects a "0x" prefix: "0x3BC" becomes 956. A string that is not hex throws
    	// NumberFormatException, and validity comes from a full probe that writes to the port.
    	this.port = Integer.parseInt(port.substring(2),16);
    	portValid = (getPortType() != PortType.Unknown);
	}
    
    /**
     * Probes the hardware again on each call instead of reading portValid.
     */
    public boolean isPortValid() {
		return (getPortType() != PortType.Unknown);
	}

    /**
     * Addresses and data are narrowed to short, so only the low 16 bits reach the native call.
     */
    int input    (int address)
    {
        return inp64((short)address);
    }

    void  output  (int address, int data)
    {
        out64((short)address, (short)data);
    }

    public int dataPortRead(int address)        
    {
        return input (address);
    }
    
    public int dataPortRead       ()           
    {
        return  dataPortRead (port);
    }

    public void dataPortWrite      (int address, int data)   
    {
        output (address, data);
    }
    
    public void dataPortWrite      (int data)   
    {
        dataPortWrite (port, data);
    }

    public int statusPortRead          (int address)                           
    {
        int result = 0;
        int status = 0;
        // Keeps status bits 7..3 and inverts bit 7, which the hardware reports inverted; raw 0x7F
        // gives 0x78, then 0xF8.
        status = input(address + 1);
        status = status & 0xf8;
        result = status ^ 0x80;
        return result;
    }
    
    public int statusPortRead (){
    	return statusPortRead(port);
    }

    public int controlPortRead          (int address)                            
    {
        int result;
        int status;
        status = input(address + 2);
        // Bits 5 and 3..0 are returned, with bits 0, 1 and 3 flipped, e.g. raw 0x24 -> 0x2F; bit 5
        // (data lines as input) is kept for isPortInput/isPortOutput.
        status = status & 0x2f;
        result = status ^ 0xb;
        return result;
    }

    public int controlPortRead ()                                      
    {
        return controlPortRead(port);
    }
    public void controlPortWrite         (int address, int data)   
    {
        int localData = 0;
        int status;
        status = input(address + 2);
        // Bits 7, 6 and 4 of the current register are kept and data is ORed in, then bits 0, 1
        // and 3 are flipped so a value from controlPortRead writes back unchanged.
        status = status & 0xd0;
        // Worked case: raw control 0xC4 with data 0x2F gives 0xC0 | 0x2F = 0xEF, and 0xEF ^ 0x0B =
        // 0xE4 is written.
        localData = status | data;
        localData = localData ^ 0xb;
        output(address + 2, localData);
    }
    public void controlPortWrite         (int data)    { controlPortWrite(port, data); }
    /**
     * The bit helpers are pure and only work on the value passed in; bitNumber is meant to be
     * 0..31.
     */
    public int  bitRead		    	             (int data,int bitNumber)              
    { 
       if((data & (1 << bitNumber)) != 0) 
        return 1; 
       else 
        return 0;
    }
    public int  bitSet  		             (int data,int bitNumber)              
    { 
        return data | (1 << bitNumber); 
    }
    public int  bitReset		             (int data,int bitNumber)              
    { 
        return data & ~(1 << bitNumber); 
    }
    public int  bitToggle	                     (int data,int bitNumber)              
    { 
        return data ^ (1 << bitNumber); 
    } 
    public int getEcpMode(int address)             
    {
        // The mode sits in ECR bits 7..5, so an ECR of 0x35 gives (0x20 >> 5) = 1, the PS/2 mode.
        int ecrPort = input(address + 1024 + 2);
        return ((ecrPort & 0xe0) >> 5);
    }
    public int getEcpMode()                                  {return getEcpMode(port);}
    //getEppTimeoutBit
    //used to strobe bit0 on epp(it's part of read/write timeout on eppmode)
    //can be used to verify if port is ecp or epp
    public int getEppTimeoutBit(int address)       {
    	int result=0;
    	int init = statusPortRead(address);
        int portStrobe = address + 1;
        init = bitRead(init,0);//statusPort bit0=1 = device Timeout
        // Writes 1 and then 0 to the status register to strobe the EPP timeout flag. The result is
        // read raw, because statusPortRead masks bit 0 away.
        output(portStrobe,1);
        output(portStrobe,0);
        result= input(address + 1);//read the raw status again to check bit0
        result = bitRead(result,0);        
        return result;
    }
    public int getEppTimeoutBit()     {return getEppTimeoutBit(port);}
    
    //isPortECP  
    public boolean isPortECP(int address)
    {
        int ecrBit1;
        int ecrBit0;
        int init;
        int ecr;
        int controlBit1;
        boolean result=false;
        // Only continues when the ECR reads FIFO empty (bit 0 = 1) and not full (bit 1 = 0).
        int ecrPort =address+ 1024 + 2;
        ecr = input(ecrPort);
        
        ecrBit1 = bitRead(ecr,1);
        ecrBit0 = bitRead(ecr,0);
        	// Get control port value
        init = controlPortRead(address);
        controlBit1 = bitRead(init,1);
        if (((ecrBit0 == 1) & (ecrBit1 == 0)))
        {
            // Turn to SPP mode
            //control bit1=1
            //control bit3=1
            if(controlBit1==0){           
                // Forces logical control bits 0..3 high so control bit 1 differs from ECR bit 1,
                // which separates a real ECR from a register that only mirrors the control port.
                controlPortWrite(address, 0xf);
                controlBit1 = bitRead(controlPortRead(address),1);//select(Pin14)
            }
            if(ecrBit1 != controlBit1)
            {
                // 0x34 selects mode 1; a real ECR reads back 0x35 because read-only bit 0 (FIFO
                // empty) stays set. The original ECR and control values are written back
                // afterwards.
                output(ecrPort, 0x34);
                if(input(ecrPort) == 0x35)
                    result=true;
                output(ecrPort, ecr);
            }                    
            controlPortWrite(address, init);
        }
	        
       
        return result;
    }
    public boolean isPortECP(){return isPortECP(port);}
    //write 0x55/0xaa to data;
    public boolean isPortEpp(int address)
    {        
        boolean result=false;
        int value=0;            
        int eppAddressPort = address  +3;
        
        // Writes 0x55 and then 0xAA to the EPP address register and needs both to read back. The
        // timeout strobe between steps clears the flag a failed EPP cycle leaves behind.
        output(eppAddressPort, 0x55);
        value = getEppTimeoutBit(address);
        value = input(eppAddressPort);
        getEppTimeoutBit(address);                
        
        if (value == 0x55)
        {
            output(eppAddressPort, 0xaa);
            value = getEppTimeoutBit(address);
            value = input(eppAddressPort);
            getEppTimeoutBit(address);
            if (value == 0xaa)
                result = true;
        }
        return result;
            
    }
    public boolean isPortEpp() {return isPortEpp(port);}
    //write 0x55/0xaa to data;
    //some spp returns previously set values
    public boolean isPortSpp(int address)
    {
    	boolean result = false;
        // Control bit 5 is cleared so the data latch drives the lines, then the 0x55/0xAA patterns
        // must read back. Control is restored to its cached value afterwards.
        int ctrlCache = controlPortRead(address);
        //disable bi-direction mode
        controlPortWrite(address,bitReset(ctrlCache,5));
        
        output(address, 0x55);
        if (input(address) == 0x55)
        {
            output(address, 0xaa);
            if (input(address) == 0xaa)
                result = true;		
        }
        controlPortWrite(address, ctrlCache);
        
       
        return result;
    }
    public boolean isPortSpp(){return isPortSpp(port);}
    //write 0x55 to data;
    //Some PS2 modes returns 0xaa instead of the 0x55 previously  set
    public boolean isPortPS2(int address)                                
    {
    	int value=0;
    	boolean result = false;
        // A port must first pass the SPP test. Then bit 5 is set to turn the data lines to input,
        // and a read that no longer matches the written pattern means the lines really turned
        // around.
        if(!isPortSpp(address)) return false;
        //1. check control register
        int ctrlCache = controlPortRead(address);
        //enable bi-direction mode
        controlPortWrite(address,bitSet(ctrlCache,5));
        
        output(address, 0x55);
        
        value = input(address);
        if(value!=0x55)
            result = true;
        else if (value == 0x55)
        {
            output(address, 0xaa);
            value = input(address);
            if(value != 0xaa)
            {
                // The data register is read a second time before the port is counted as PS/2.
                if (input(address) != 0xaa)
                    result = true;	
            }
        }
        controlPortWrite(address, ctrlCache);
        return result;        
    }
    public boolean isPortPS2(){return isPortPS2(port);}
    //isPortOutput/isPortInput
    public boolean isPortOutput(){ return isPortOutput(port);}
    public boolean isPortOutput(int address)                                
    {
        // Bit 5 clear means the data lines drive out; bit 5 set means they read in.
        if(bitRead(controlPortRead(address),5) == 0)
            return true;
        else
            return false;
    }
    public boolean isPortInput(){ return isPortInput(port);}
    public boolean isPortInput(int address){                                
        if(bitRead(controlPortRead(address),5) == 1)
            return true;
        else
            return false;
    }
    public PortType getPortType    (){return getPortType(port);}
    public PortType   getPortType    (int address)
    {
    	// The order matters: an ECP port can also pass the later tests, so it is checked first.
    	// 0x3BC is never classed as EPP, and each call runs the probes again, writing to the
    	// hardware.
    	if(isPortECP(address)) return PortType.ECP;
    	else if((address != 0x03bc) && isPortEpp(address)) return PortType.EPP;
    	else if (isPortPS2(address)) return PortType.PS2;
    	else if(isPortSpp(address)) return PortType.SPP;
    	else return PortType.Unknown;
            
    }
    public void setECPMode(int ecpMode) throws Exception {
		setECPMode(port,ecpMode);
	}
    public void setECPMode(int address,int ecpMode) throws Exception {
    	if(!isPortECP(address))
    		throw new Exception("Port isn't ECP");
    	{
    		
            int ecrPort = address + 1024 + 2;
            //mask bit[7..5]
            int ecr = input(ecrPort);
            // Keeps ECR bits 4..0 and adds the mode; for example, ECR 0x15 with mode 1 gives 0x15
            // + 0x20 = 0x35. Modes above 7 would carry past bit 7.
            ecr = ecr & 0x1f;
            //set
            ecr = ecr + (ecpMode << 5);
            output(ecrPort, ecr);
    	}
	}    
    public void configurePortForInput() throws Exception {
		configurePortForInput(port);
	}
    public void configurePortForInput(int address) throws Exception {
    	// SPP ports cannot read, so they throw. An ECP port is first switched to PS/2 mode so that
    	// setting bit 5 can turn the data lines around.
    	PortType type = getPortType(address);
    	if(type==PortType.SPP)
    		throw new Exception("Port is SPP");
    	//ECP
    	if(isPortECP(address)){
    		setECPMode(address, ECPModePS2);
    	}
    	//Data logiclevel =HI(bit5=1)
    	controlPortWrite(address,bitSet(controlPortRead(address),5));
    	controlPortRead(address);
	}
    public void configurePortForOutput() throws Exception {
    	configurePortForOutput(port);
	}
    public void configurePortForOutput(int address) throws Exception
    {
        // ECP ports go back to SPP mode before bit 5 is cleared; other ports only get the control
        // bit change.
        if(isPortECP(address)){
    		setECPMode(address, ECPModeSPP);
        }
        //Data logiclevel =LO(bit5=0)
        controlPortWrite(address,bitReset(controlPortRead(address),5));
    }
    
    public String getPortDescription(){
    	return getPortDescription(port);
    } 
    public String getPortDescription(int address)
    {
        String result ="Type: ";
        // Each getPortType call probes the port again, and the default branch calls it once more
        // for the text.
        switch (getPortType(address))
        {
            case SPP:    result += "SPP (Output only)";
                    break;
            case PS2:    result+="PS/2 (Bi-Directional)";
                    break;
            case EPP:    result+="EPP";
            		break;
            case ECP:    result+="ECP";
            		break;
            default:	result+="Unknown("+getPortType(address)+")";
        }
       
        return result;
    }
    
    public String[] getPorts(){
       	// Returns a fixed one-entry list in the "0x" form that setParallelPort(String) parses.
       	return new String[]{"0x3BC"};        	        	
    }
}
