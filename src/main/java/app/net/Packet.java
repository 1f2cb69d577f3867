/*
 * Holds one control message and serializes it into a length-prefixed byte array. After the prefix
 * come the type, extra and hasName fields, then a name length, the name bytes and tail only when
 * hasName is 1; UdpDiscovery parses the same layout on receipt.
 */
package app.net;

import common.util.codec.PacketCodec;

import java.util.Vector;

public class Packet {
    public int type;
    public int extra;
    public int hasName;
    public String name;
    public int tail;

    public Packet(){

    }

    public Packet(int type, int hasName) {
        this.type = type;
        this.hasName = hasName;
    }

    public byte[] toBytes(){
        // pos counts the bytes after the length prefix; the count assumes each intToBytes result
        // is 4 bytes long.
        int pos = 0;
        Vector<byte[]> v = new Vector<>();
        v.add(PacketCodec.intToBytes(this.type));//type
        pos+=4;
        v.add(PacketCodec.intToBytes(extra));//extra
        pos+=4;
        v.add(PacketCodec.intToBytes(hasName));//hasName
        pos+=4;
        // name must be non-null whenever hasName is 1.
        if(hasName==1){
            // getBytes uses the platform default charset, which matches the new String decoding in
            // UdpDiscovery.
            byte[] nameByte = name.getBytes();
            int nameByteLen = nameByte.length;
            v.add(PacketCodec.intToBytes(nameByteLen));//nameLength
            pos+=4;
            v.add(nameByte);//name
            pos+=nameByteLen;
            v.add(PacketCodec.intToBytes(tail));//tail
            pos+=4;
        }

        // For example, the name "Bob" gives pos = 12 + 4 + 3 + 4 = 23 and a 27-byte array, while a
        // packet with no name gives 16 bytes.
        byte[] ret = new byte[pos+4];
        byte[] lenByte = PacketCodec.intToBytes(pos);
        int insertPos = 0;
        for(int i=0;i<lenByte.length;i++){
            ret[insertPos] = lenByte[i];
            insertPos++;
        }

        for(int i=0;i<v.size();i++){
           byte[] currentValue = v.get(i);
            for(int j = 0;j<currentValue.length;j++){
                ret[insertPos] = currentValue[j];
                insertPos++;
            }
        }
        return ret;
    }
}
