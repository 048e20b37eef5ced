/*
 * Exercises ParallelPort with JUnit 4 tests, each building its own ParallelPort against fixed
 * addresses. The tests expect 0x378 to detect as ECP, 0x278 as EPP, 0x3BC as SPP and 0x100 as
 * Unknown. Several tests write one register and read it through another method, so they depend on
 * the driver keeping values between calls. Within a test, call order matters: a write changes what
 * later reads and type checks return.
 */
package gardatec.parallel;

import static org.junit.Assert.*;

import org.junit.Test;

import gardatec.parallel.ParallelPort.PortType;

// Runs against the stand-in driver of stubs/parport_x64.c, which ParallelPort loads itself.
public class ParallelPortTest {

    @Test
    public void constructorsOpenTheDriver() throws Exception {
        assertEquals(PortType.ECP, new ParallelPort().getPortType());
        ParallelPort port = new ParallelPort(0x278);
        assertTrue(port.portValid);
        assertEquals(PortType.EPP, port.getPortType());
    }

    @Test
    public void choosesPortByNumberAndByHexString() throws Exception {
        ParallelPort port = new ParallelPort();
        port.setParallelPort("0x378");
        assertTrue(port.portValid);
        // The hex string "0x100" leaves portValid false, while the int 0x100 sets portValid true
        // yet isPortValid() still returns false.
        port.setParallelPort("0x100");
        assertFalse(port.portValid);
        port.setParallelPort(0x100);
        assertTrue(port.portValid);
        assertFalse(port.isPortValid());
    }

    @Test
    public void dataPortWritesAndReadsBack() throws Exception {
        ParallelPort port = new ParallelPort(0x278);
        port.dataPortWrite(0xA5);
        assertEquals(0xA5, port.dataPortRead());
        // A read from 0x100, which matches none of the detected ports, is expected to give 0xFF.
        assertEquals(0xFF, port.dataPortRead(0x100));
    }

    @Test
    public void statusReadDropsLowBitsAndFlipsBit7() throws Exception {
        ParallelPort port = new ParallelPort(0x378);
        // 0x379 is the status register of base 0x378. 0x7F loses its low three bits to give 0x78,
        // then bit 7 flips to give 0xF8.
        port.dataPortWrite(0x379, 0x7F);
        assertEquals(0xF8, port.statusPortRead());
    }

    @Test
    public void controlWriteReadsBackWithBits013Flipped() throws Exception {
        ParallelPort port = new ParallelPort(0x278);
        // The raw register at 0x27A holds 0x04 XOR 0x0B (bits 0, 1 and 3) = 0x0F, and
        // controlPortRead flips those bits back to 0x04.
        port.controlPortWrite(0x04);
        assertEquals(0x0F, port.dataPortRead(0x27A));
        assertEquals(0x04, port.controlPortRead());
    }

    @Test
    public void bitHelpers() throws Exception {
        ParallelPort port = new ParallelPort();
        assertEquals(1, port.bitRead(0x20, 5));
        assertEquals(0, port.bitRead(0x20, 4));
        // 0x0B with bit 5 (0x20) set is 0x2B. Toggling bit 0 of 0x0B clears it, giving 0x0A.
        assertEquals(0x2B, port.bitSet(0x0B, 5));
        assertEquals(0x0B, port.bitReset(0x2B, 5));
        assertEquals(0x0A, port.bitToggle(0x0B, 0));
    }

    @Test
    public void detectsPortTypesAndDescribesThem() throws Exception {
        ParallelPort port = new ParallelPort();
        assertEquals(PortType.ECP, port.getPortType(0x378));
        assertEquals(PortType.EPP, port.getPortType(0x278));
        assertEquals(PortType.SPP, port.getPortType(0x3BC));
        assertEquals(PortType.Unknown, port.getPortType(0x100));
        // 0x3BE is the control register of base 0x3BC, and bit 5 there is expected to be clear.
        assertEquals(0, port.bitRead(port.dataPortRead(0x3BE), 5));
        port.dataPortWrite(0x37A, 0x20);
        assertTrue(port.isPortSpp(0x378));
        port.dataPortWrite(0x37A, 0);
        assertEquals("Type: ECP", port.getPortDescription(0x378));
        assertEquals("Type: EPP", port.getPortDescription(0x278));
        assertEquals("Type: SPP (Output only)", port.getPortDescription(0x3BC));
        assertEquals("Type: Unknown(Unknown)", port.getPortDescription(0x100));
    }

    @Test
    public void ecpModeIsSetOnEcpPortsOnly() throws Exception {
        ParallelPort port = new ParallelPort(0x378);
        port.setECPMode(port.ECPModeECP);
        assertEquals(port.ECPModeECP, port.getEcpMode());
        port.setECPMode(port.ECPModeSPP);
        assertEquals(port.ECPModeSPP, port.getEcpMode());
        // 0x278 detects as EPP, so the mode change is refused with this message.
        Exception e = assertThrows(Exception.class, () -> port.setECPMode(0x278, port.ECPModePS2));
        assertEquals("Port isn't ECP", e.getMessage());
    }

    @Test
    public void sppPortCannotBeInput() throws Exception {
        ParallelPort port = new ParallelPort(0x3BC);
        Exception e = assertThrows(Exception.class, port::configurePortForInput);
        assertEquals("Port is SPP", e.getMessage());
    }

    @Test
    public void switchesEcpPortBetweenInputAndOutput() throws Exception {
        ParallelPort port = new ParallelPort(0x378);
        // On an ECP port, input switches the ECP mode to PS2 and output switches it back to SPP.
        port.configurePortForInput();
        assertTrue(port.isPortInput());
        assertEquals(port.ECPModePS2, port.getEcpMode());
        port.configurePortForOutput();
        assertTrue(port.isPortOutput());
        assertFalse(port.isPortInput());
        assertEquals(port.ECPModeSPP, port.getEcpMode());
    }

    @Test
    public void eppTimeoutBitIsReadFromRawStatus() throws Exception {
        ParallelPort port = new ParallelPort();
        assertEquals(1, port.getEppTimeoutBit(0x100));
        assertEquals(0, port.getEppTimeoutBit(0x378));
    }

    @Test
    public void getPortsGivesAddressesThatSetParallelPortTakes() throws Exception {
        ParallelPort port = new ParallelPort();
        for (String address : port.getPorts()) {
            port.setParallelPort(address);
            // The address is passed as the failure message, so a rejected entry names itself.
            assertTrue(address, port.portValid);
        }
    }

    @Test
    public void unloadEndsTheDriver() throws Exception {
        new ParallelPort();
        // unload is expected to return 0 and leave isInpOutDriverOpen false.
        assertEquals(0, ParallelPort.unload());
        assertFalse(ParallelPort.isInpOutDriverOpen());
    }
}
