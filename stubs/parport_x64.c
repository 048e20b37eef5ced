/*
 * Stand-in for the parport_x64.dll driver library and for the PC's parallel ports behind it,
 * for machines that have neither. It implements the four natives of gardatec.parallel.ParallelPort
 * over a 64 KiB I/O space kept in memory, all registers starting at 0:
 *   0x378-0x37F  an ECP port; its ECR at 0x77A reads back with bit 0 as 1 and bit 1 as 0
 *   0x278-0x27F  an EPP port without ECR
 *   0x3BC-0x3BE  an SPP port
 * Each register reads back what was last written, except that the ECP port's data register reads
 * 0xFF while control bit 5 (data lines as input) is set, as nothing drives the lines; every other
 * address reads 0xFF and drops writes.
 */
#include <jni.h>

#define ECR 0x77A

static unsigned char io[65536];
static jboolean driverOpen = JNI_TRUE;

static int backed(unsigned a)
{
    return (a >= 0x378 && a <= 0x37F) || (a >= 0x278 && a <= 0x27F) || (a >= 0x3BC && a <= 0x3BE)
        || a == ECR;
}

JNIEXPORT jboolean JNICALL Java_gardatec_parallel_ParallelPort_isInpOutDriverOpen(JNIEnv *env, jclass cls)
{
    return driverOpen;
}

JNIEXPORT void JNICALL Java_gardatec_parallel_ParallelPort_out64(JNIEnv *env, jclass cls, jshort address, jshort data)
{
    unsigned a = (unsigned short)address;
    if (backed(a))
        io[a] = (unsigned char)data;
}

JNIEXPORT jint JNICALL Java_gardatec_parallel_ParallelPort_inp64(JNIEnv *env, jclass cls, jshort address)
{
    unsigned a = (unsigned short)address;
    if (!backed(a))
        return 0xFF;
    if (a == 0x378 && (io[0x37A] & 0x20))
        return 0xFF;
    /* An empty, not full FIFO: ECR bit 0 set, bit 1 clear. */
    return a == ECR ? (io[a] | 0x01) & ~0x02 : io[a];
}

JNIEXPORT jint JNICALL Java_gardatec_parallel_ParallelPort_unload(JNIEnv *env, jclass cls)
{
    driverOpen = JNI_FALSE;
    return 0;
}
