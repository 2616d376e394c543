/*
 * Encrypts and decrypts byte arrays with a 16-round TEA block function in a chained mode, where
 * each 8-byte block is XORed with the previous ciphertext before enciphering and with the previous
 * plaintext after. encryptRange builds the plaintext stream as one header byte holding the padding
 * length, that much random padding, two salt bytes, the data and seven zero bytes, and hands each
 * full block to processBlock. decryptRange reverses this, drops header, padding and salt, and
 * returns null if the zero tail does not match. All progress lives in instance fields, so an
 * instance runs one operation at a time and each call resets the fields it uses.
 */
package com.wiyun.game.util;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Random;

/**
 * TEA based cipher (16 rounds) with chained blocks, random padding and a zero check tail.
 */
public class TeaCipher {
	/** source of the padding bytes */
	private static Random random = new SecureRandom();
	
    /** Protocol encrypt/decrypt state */
    private boolean firstBlock = true;
    /**
     * position is the offset of the current 8-byte block, prevOffset that of the previous
     * ciphertext block, blockPos the index within the current block, and saltCounter a loop count
     * for salt and tail bytes.
     */
    private int position;
    private int prevOffset;
    private int blockPos;
    private int saltCounter;
    /**
     * Scratch stream reused by encipher and decipher to turn the two 32-bit halves into 8
     * big-endian bytes.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream(8);
    
    /** next encrypt block */
    private byte[] plainBlock;
    /**
     * In encryption, the previous plaintext block after its pre-XOR; in decryption, the deciphered
     * value that is XORed with the previous ciphertext to give plaintext.
     */
    private byte[] prevBlock;
    
    /** 
     * the output 
     * in encryption, it's the encrypted data, 
     * in descryption, is the descrypted data.
     */
    private byte[] output;

    /** config for TEA */
    private int processed;
    /**
     * 16 bytes, read as four big-endian 32-bit words.
     */
    private byte[] key;
    private boolean deterministic;
    
    public TeaCipher() {
    }
    
    /**
     * Packs up to 8 bytes big-endian into a long; for the 4-byte reads used here the result is the
     * unsigned 32-bit word, e.g. bytes 01 02 03 04 give 0x01020304.
     */
    private static long bytesToLong(byte[] in, int offset, int len) {
        long ret = 0L;

        int endOffset;
        if (len > 8) { 
            endOffset = offset + 8;
        } else {
            endOffset = offset + len;
        }
       
        for (int i = offset; i < endOffset; ++i) {
            ret <<= 8;
            ret |= (in[i] & 0xff);
        }
        
        return ret & 0xffffffffL | (ret >>> 32);
    }

    private void processBlock() {
        blockPos = 0;

        // pre xor
        while (blockPos < 8) {
            // For the first block prevBlock is all zeros, so the pre-XOR leaves the plaintext as
            // it is.
            if (firstBlock) {
                plainBlock[blockPos] ^= prevBlock[blockPos];
            } else {
                plainBlock[blockPos] ^= output[prevOffset+blockPos];
            }
            blockPos++;
        }

        // TEA encrypt
        byte[] crypted = encipher(plainBlock);
        // output is sized up front to a multiple of 8, so position always leaves room for a full
        // block.
        System.arraycopy(crypted, 0, output, position, 8);

        // post xor        
        blockPos = 0;
        while (blockPos < 8) {
            output[position + blockPos] ^= prevBlock[blockPos];
            blockPos++;
        }

        // update status
        System.arraycopy(plainBlock, 0, prevBlock, 0, 8);
        prevOffset = position;
        position += 8;
        blockPos = 0;

        firstBlock = false;
    }

    /**
     * Appends t as four big-endian bytes; ByteArrayOutputStream.write keeps only the low 8 bits of
     * each shifted value.
     */
    private void writeInt(int t) {
        buffer.write((int) (t >>> 24));
        buffer.write((int) (t >>> 16));
        buffer.write((int) (t >>> 8));
        buffer.write((int) t);
    }
    
    private byte[] encipher(byte[] in) {
        long y;
        long z;
        long sum;
        long delta;
        long[] k;
        int loop = 16;

        y = bytesToLong(in, 0, 4);
        z = bytesToLong(in, 4, 4);

        // The key is reread on every block, so it must hold at least 16 bytes.
        k = new long[] {bytesToLong(key, 0, 4), bytesToLong(key, 4, 4),
                bytesToLong(key, 8, 4), bytesToLong(key, 12, 4)};
        sum = 0;
        delta = 0x9e3779b9;
        delta &= 0xffffffffL;

        // Each result is masked to 32 bits after every addition so the long arithmetic matches
        // unsigned 32-bit overflow.
        while (loop-- > 0) {
            y += (((z << 4) ^ (z >> 5)) + z) ^ (sum + k[(int)(sum & 3)]); 
            y &= 0xffffffffL;
            sum += delta;
            sum &= 0xffffffffL;
            z += (((y << 4) ^ (y >> 5)) + y) ^ (sum + k[(int)((sum >> 11) & 3)]); 
            z &= 0xffffffffL;
        }

        buffer.reset();
        writeInt((int) y);
        writeInt((int) z);
        return buffer.toByteArray();
    }

    /**
     * @param offset begin offset in array
     */
    private byte[] decipher(byte[] in, int offset) {
        long y;
        long z;
        long sum;
        long delta;
        long[] k;
        int loop = 16;

        y = bytesToLong(in, offset, 4);
        z = bytesToLong(in, offset+4, 4);

        k = new long[] {bytesToLong(key, 0, 4), bytesToLong(key, 4, 4),
                bytesToLong(key, 8, 4), bytesToLong(key, 12, 4)};

        delta = 0x9e3779b9;
        delta &= 0xffffffffL;
        // Decryption starts from the sum reached after all 16 rounds and runs the rounds backward.
        sum = delta * loop & 0xffffffffL;

        while (loop-- > 0) {
            z -= (((y << 4) ^ (y >> 5)) + y) ^ (sum + k[(int)((sum >> 11) & 3)]); 
            z &= 0xffffffffL;
            sum -= delta;
            sum &= 0xffffffffL;
            y -= (((z << 4) ^ (z >> 5)) + z) ^ ((sum + k[(int)(sum & 3)])); 
            y &= 0xffffffffL;
        }
        
        // return buf
        buffer.reset();
        writeInt((int) y);
        writeInt((int) z);
        return buffer.toByteArray();
    }

    private int nextRandom() {
    	// With deterministic set, every padding and salt byte comes from the same fixed value, so
    	// the same input and key always give the same output.
    	return deterministic ? 0x20100508 : random.nextInt(); 
    }
    
    /**
     * XORs the next ciphertext block into prevBlock and deciphers the result, advancing position
     * and processed; it returns early without deciphering once processed + blockPos reaches len,
     * i.e. after the last input block.
     */
    private boolean loadBlock(byte[] in, int offset, int len) {
        boolean ret = true;
        
        blockPos = 0;
        while (blockPos < 8) {
            if (processed + blockPos >= len) {
                return ret;
            }           
            prevBlock[blockPos] ^= in[position + offset + blockPos];
            blockPos++;
        }
        prevBlock = decryptBlock(prevBlock);
        if (prevBlock == null) 
            ret = false;
        else {
            processed += 8;
            position += 8;
            blockPos = 0;
        }        
        return ret;
    }

    private byte[] decryptBlock(byte[] in) {
        return decipher(in, 0);
    }

    /**
     * Sets whether the algorithm should use a fixed value instead of using random values at the
     * padding code. This method must be called before calling any encrypt method such as
     * {@link #encrypt(byte[], byte[])} or {@link #encryptRange(byte[], int, int, byte[])}.
     * @param flag true to use deterministic value
     */
    public void setDeterministic(boolean flag) {
    	this.deterministic = flag;
    }
    
    public byte[] decryptRange(byte[] in, 
            int inOff, int len, byte[] key) {
        if (key == null) {
            return null;
        }
        prevOffset = 0;
        position = 0;
        this.key = key;
        // Acts as the previous ciphertext for the first block: zeros, indexed with the same inOff
        // offset as in.
        byte[] prevCipher = new byte[inOff + 8];

        // length should be a multiple of 8 and at least 16 bytes.
        if (len % 8 != 0 || len < 16) {
            return null;
        }

        prevBlock = decipher(in, inOff);
        // The low 3 bits of the first plaintext byte give the padding length written by
        // encryptRange.
        blockPos = prevBlock[0] & 0x07;
        // Example: len 16 with padding 0 leaves 16 - 0 - 10 = 6 data bytes.
        int count = len - blockPos - 10;   // 1[header] + 2[salt] + 7[check] = 10bytes
        if (count < 0) {
            return null;
        }

        // zero the mask used for the first block
        for (int i = inOff; i < prevCipher.length; i++) {
            prevCipher[i] = 0;
        }

        output = new byte[count];
        prevOffset = 0;
        // The first block is already deciphered, so reading goes on inside it after the header
        // byte.
        position = 8;
        processed = 8;        
        blockPos++;

        saltCounter = 1;
        // Skips the two salt bytes, loading the next block if they cross a block boundary.
        while (saltCounter <= 2) {
            if (blockPos < 8) {
                blockPos++;
                saltCounter++;
            }           
            if (blockPos == 8) {
                prevCipher = in;
                if (!loadBlock(prevCipher, inOff, len)) return null;
            }
        }

        int outOff = 0;
        while (count != 0) {
            if (blockPos < 8) {
                // Plaintext is the deciphered value XORed with the matching byte of the previous
                // ciphertext block.
                output[outOff++] = (byte)(prevCipher[prevOffset + inOff + blockPos] ^ prevBlock[blockPos]);
                count--;
                blockPos++;
            }
            if (blockPos == 8) {
                prevCipher = in;                
                // Set before loadBlock advances position, so it points at the block just consumed.
                prevOffset = position - 8;
                if (!loadBlock(prevCipher, inOff, len)) return null;
            }
        }

        // All seven tail bytes must decode to zero; any other value, as from a wrong key, gives
        // null.
        for (saltCounter = 1; saltCounter < 8; saltCounter++) {
            if (blockPos < 8) {
                if ((prevCipher[prevOffset + inOff + blockPos] ^ prevBlock[blockPos]) != 0) {
                    return null;
                }
                blockPos++;
            }
            if (blockPos == 8) {
                prevCipher = in;
                prevOffset = position;
                if (!loadBlock(prevCipher, inOff, len)) return null;
            }
        }
        return output;    
    }

    public byte[] decrypt(byte[] in, byte[] key) {
        // Returns null for a null key or for a length that fails the checks.
        return decryptRange(in, 0, in.length, key);
    }

    public byte[] encryptRange(byte[] in, 
            int inOff, int len, byte[] key) {
        if (key == null) {
            // A null key returns the input array itself, not encrypted.
            return in;
        }

        // init variables
        plainBlock = new byte[8];
        prevBlock = new byte[8];
        blockPos = 1;
        saltCounter = 0;
        prevOffset = 0;
        position = 0;
        this.key = key;
        firstBlock = true;

        // set padding random length.
        blockPos = (len + 10) % 8;
        if (blockPos != 0) {
            blockPos = 8 - blockPos;
        }
        // the new output array is zeroed.
        output = new byte[blockPos + len + 10];
        // The top 5 bits are random and the low 3 bits hold the padding length read back by
        // decryptRange.
        plainBlock[0] = (byte) ((nextRandom() & 0xF8) | blockPos);
        for (int i = 1; i <= blockPos; i++) {
            plainBlock[i] = (byte) (nextRandom() & 0xFF);
        }
        // Steps past the header and padding so the salt starts right after them.
        blockPos++;

        for (int i = 0; i < 8; i++) {
            prevBlock[i] = 0;
        }

        // fill 2 bytes random   
        saltCounter = 1;
        while (saltCounter <= 2) {
            if (blockPos < 8) {
                plainBlock[blockPos++] = (byte) (nextRandom() & 0xFF);
                saltCounter++;
            }
            if (blockPos == 8) {
                processBlock();
            }
        }

        int inPos = inOff;
        // Copies the data a byte at a time, enciphering each time 8 bytes fill the block.
        while (len > 0) {
            if (blockPos < 8) {
                plainBlock[blockPos++] = in[inPos++];
                len--;
            }
            if (blockPos == 8) {
                processBlock();
            }
        }

        // pad with 7 zero bytes
        saltCounter = 1;
        // Since the total is a multiple of 8, the last zero byte completes a block and
        // processBlock flushes it, leaving position at output.length.
        while (saltCounter <= 7) {
            if (blockPos < 8) {
                plainBlock[blockPos++] = 0;
                saltCounter++;
            }
            if (blockPos == 8) {
                processBlock();
            }
        }
        return output;    
    }

    /**
     * encrypt the plan content to cypher using given key
     * @param in data in the array
     * @param key the secret key
     */
    public byte[] encrypt(byte[] in, byte[] key) {
        // Encrypts the whole array; a null key returns in unchanged.
        return encryptRange(in, 0, in.length, key);    
    }
}
