import gardatec.parallel.ParallelPort;

// Prints the type of each port named in the arguments ("0x378" ...; none: those of getPorts()),
// a data byte written and read back, and the status and control reads.
public class PortInfo {
    public static void main(String[] args) throws Exception {
        ParallelPort port = new ParallelPort();
        for (String address : args.length > 0 ? args : port.getPorts()) {
            port.setParallelPort(address);
            System.out.println(address + " " + port.getPortDescription());
            port.dataPortWrite(0x55);
            System.out.printf("  data 0x%02X, status 0x%02X, control 0x%02X%n",
                    port.dataPortRead(), port.statusPortRead(), port.controlPortRead());
        }
    }
}
