/*
 * Stand-in for the native library "newnfcjni" that NfcCardReader loads. The real library talks to
 * the NFC card-reading server, which checks the app's licence before any card exchange. This
 * stand-in implements only the first call a read makes, NfccallJNIconnectprocess: it opens a TCP
 * connection to the server IP and port, sends the licence data and the device id, and returns the
 * status the server answers (0 when the server cannot be reached). The later native calls are never
 * reached, because the licence server refuses.
 *
 * Wire format (all lengths and the status are 4-byte big-endian integers):
 *   request:  length, licence data bytes, length, device id (UTF-8)
 *   reply:    status
 */
#include <jni.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <sys/time.h>

static int send_all(int fd, const void *buf, size_t len) {
    const char *p = buf;
    while (len > 0) {
        ssize_t n = send(fd, p, len, 0);
        if (n <= 0) return -1;
        p += n;
        len -= (size_t) n;
    }
    return 0;
}

static int send_block(int fd, const void *data, uint32_t len) {
    uint32_t be = htonl(len);
    if (send_all(fd, &be, sizeof be) != 0) return -1;
    return len == 0 ? 0 : send_all(fd, data, len);
}

static int recv_all(int fd, void *buf, size_t len) {
    char *p = buf;
    while (len > 0) {
        ssize_t n = recv(fd, p, len, 0);
        if (n <= 0) return -1;
        p += n;
        len -= (size_t) n;
    }
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_solsatec_YSNfcCardReader_NfcCardReader_NfccallJNIconnectprocess(
        JNIEnv *env, jobject self, jstring theServer, jint port, jbyteArray licenseData,
        jstring filename, jstring deviceId, jstring secretKey) {
    (void) self; (void) filename; (void) secretKey;
    if (theServer == NULL || port <= 0 || port > 65535) return 0;

    struct sockaddr_in addr;
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_port = htons((uint16_t) port);
    const char *ip = (*env)->GetStringUTFChars(env, theServer, NULL);
    int valid = inet_pton(AF_INET, ip, &addr.sin_addr) == 1;
    (*env)->ReleaseStringUTFChars(env, theServer, ip);
    if (!valid) return 0;

    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) return 0;
    struct timeval timeout = {10, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
    if (connect(fd, (struct sockaddr *) &addr, sizeof addr) != 0) {
        close(fd);
        return 0;
    }

    int failed = 0;
    jsize licLen = licenseData == NULL ? 0 : (*env)->GetArrayLength(env, licenseData);
    jbyte *lic = licLen > 0 ? (*env)->GetByteArrayElements(env, licenseData, NULL) : NULL;
    failed |= send_block(fd, lic, (uint32_t) licLen);
    if (lic != NULL) (*env)->ReleaseByteArrayElements(env, licenseData, lic, JNI_ABORT);

    const char *id = deviceId == NULL ? "" : (*env)->GetStringUTFChars(env, deviceId, NULL);
    failed |= send_block(fd, id, (uint32_t) strlen(id));
    if (deviceId != NULL) (*env)->ReleaseStringUTFChars(env, deviceId, id);

    uint32_t status = 0;
    if (failed || recv_all(fd, &status, sizeof status) != 0) {
        close(fd);
        return 0;
    }
    close(fd);
    return (jint) ntohl(status);
}
