package com.tordefen.mobile.cobraserverlibrary.helpers;

public class XXTEACrypterDecrypter {

  /******************************************
   * v is the n long vector to be encrypted or decrypted
   * k is the 4 long encryption or decryption key
   ******************************************/
  public static int crypt(final long v[], final int n, final long k[]){
  
    return btea(v, n, k);
  }
  
  public static int decrypt( final long v[], final int n, final long k[]){
  
    return btea(v, -n, k);
  }
  
  public static byte[] crypt(final byte[] in, final byte[] key, final boolean littleEndian) {
    
    byte[] temp_in = in;
    final int n = (temp_in.length + 3) / 4;
    
    if ((temp_in.length % 4) != 0){
      temp_in = new byte[n * 4];
      System.arraycopy(in, 0, temp_in, 0, in.length);
    }
        
    long v[] = byteArrayToIntArray(temp_in, 0, n, littleEndian);
    
    crypt( v, n, byteArrayToIntArray(key, 0, 4, littleEndian) );
    
    return intArrayToByteArray(v, 0, n, littleEndian);
  }

  public static byte[] decrypt(final byte[] in, final byte[] key, final boolean littleEndian) {

    final int n = (in.length + 3) / 4;

    long v[] = byteArrayToIntArray(in, 0, n, littleEndian);

    decrypt( v, n, byteArrayToIntArray(key, 0, 4, littleEndian) );

    return intArrayToByteArray(v, 0, n, littleEndian);
  }
  
  private static int btea(final long[] v, int n, final long[] k)
  {
    final long DELTA=0x9e3779b9L;     /*  delta = (sqrt(5)-1)*2^31 => 0x9e3779b9 */
    /* btea encrypts or decrypts n uint32's which are in the vector v using the 
     * uint32 array k which is 4 uint32's long
     * A positive n encrypts, a negative n decrypts; for n between -1 and 1 no operation is performed.
     * As many uint32's are processed as n declares (NOT 4*n)
     */

    long z, y=v[0], sum=0, e=0;
    int p, rounds;

    if (n > 1)
    {          /* Coding part */
      z = v[n-1] & 0xFFFFFFFFL;
      rounds = (6+52/n);
      while (rounds-- > 0)
      {
        sum = (sum + DELTA) & 0xFFFFFFFFL; 
        e = (sum>>2)&3;
        for (p=0; p<n-1; p++)
        {
          y = v[p+1] & 0xFFFFFFFFL;
          v[p] = (v[p] + mx(sum, y, z, p, e, k)) & 0xFFFFFFFFL;
          v[p] &= 0xFFFFFFFFL;
          z = v[p];
        };

        y = v[0] & 0xFFFFFFFFL;
        v[n-1] = (v[n-1] + mx(sum, y, z, p, e, k)) & 0xFFFFFFFFL;
        v[n-1] &= 0xFFFFFFFFL;
        z = v[n-1];
      }

      return 0;

    }

    else if (n < -1)
    {          /* Decoding Part */
      n = -n;
      rounds = (6+52/n);
      sum = ((long)rounds*DELTA)& 0xFFFFFFFFL;
      do
      {
        e = (sum>>2)&3;
        for (p=n-1; p>0; p--)
        {
          z = v[p-1] & 0xFFFFFFFFL;
          y     = v[p] = (v[p] - mx(sum, y, z, p, e, k)) & 0xFFFFFFFFL;
        };
        z = v[n-1] & 0xFFFFFFFFL;
        y     = v[0] = (v[0] - mx(sum, y, z, p, e, k)) & 0xFFFFFFFFL;
      }
      while ((sum = (sum - DELTA)& 0xFFFFFFFFL) != 0);
      return 0;
    }
    return 1;
  }

  /* Mixing term added to (when coding) or subtracted from (when decoding) each word */
  private static long mx(final long sum, final long y, final long z, final int p, final long e, final long[] k)
  {
    return ((((z>>5) & 0xFFFFFFFFL) ^ ((y<<2) & 0xFFFFFFFFL))
        + (((y>>3) & 0xFFFFFFFFL) ^ ((z<<4) & 0xFFFFFFFFL) ^ ((sum ^ y) & 0xFFFFFFFFL))
        + ((k[(int)((p&3) ^ e)] ^ z) & 0xFFFFFFFFL)) & 0xFFFFFFFFL;
  }

  /**********************************
  * Convert an integer to a byte array
  * @param i the integer to be converted
  * @param littleEndian true to write the low order byte first
  * @param output the ouput byte array
  * @param outputIndex the index of the output byte array
  **********************************/
 public static void intToByteArray(final long i, boolean littleEndian, byte[] output, int outputIndex) {
   if ( littleEndian ) {
     output[outputIndex]    = (byte)(i       & 0xFF);
     output[outputIndex + 1] = (byte)((i >> 8)    & 0xFF);
     output[outputIndex + 2] = (byte)((i >> 16) & 0xFF);
     output[outputIndex + 3] = (byte)((i >> 24) & 0xFF);
   } else {
     output[outputIndex + 3] = (byte)(i       & 0xFF);
     output[outputIndex + 2] = (byte)((i >> 8)    & 0xFF);
     output[outputIndex + 1] = (byte)((i >> 16) & 0xFF);
     output[outputIndex]   = (byte)((i >> 24) & 0xFF);
   }
 }

  /**********************************
   * Convert a byte array in an integer
   * @param b the input byte array
   * @param inputIndex the index of the first byte of the integer
   * @param littleEndian true if the low order byte comes first
   **********************************/
 public static long byteArrayToInt(final byte[] b, int inputIndex, boolean littleEndian) {
   if ( littleEndian )
     return ( b[inputIndex] & 0x000000FFL ) + ( ((long)b[inputIndex + 1] << 8)  & 0x0000FF00L ) + ( ((long)b[inputIndex + 2] << 16) & 0x00FF0000L ) + (((long)b[inputIndex + 3] << 24) & 0xFF000000L);
   else
     return ( b[inputIndex + 3] & 0x000000FFL ) + ( ((long)b[inputIndex + 2] << 8)  & 0x0000FF00L ) + ( ((long)b[inputIndex + 1] << 16) & 0x00FF0000L ) + (((long)b[inputIndex] << 24) & 0xFF000000L);
 }

 public static long[] byteArrayToIntArray(final byte[] b, int inputIndex, int numberOfInt, boolean littleEndian) {
   long[] output = new long[numberOfInt];

   for ( int i = 0; i < numberOfInt; i++ ) {
     output[i] = byteArrayToInt( b, inputIndex + i * 4, littleEndian);
   }
   return output;
 }

 public static byte[] intArrayToByteArray(final long[] ioIntArray, int inputIndex, int numberOfInt, boolean littleEndian) {
   byte[] output = new byte[numberOfInt * 4];

   for ( int i = 0; i < numberOfInt; i++ ) {
     intToByteArray( ioIntArray[i + inputIndex], littleEndian, output, i * 4);
   }
   return output;
 }

 public static void intArrayToByteArray(final long[] ioIntArray, int inputIndex, int numberOfInt, boolean littleEndian, byte[] outByteArray, int startOutputIndex) {

   for (int i = 0; i < numberOfInt; i++) {
     intToByteArray(ioIntArray[i + inputIndex], littleEndian, outByteArray, i * 4 + startOutputIndex);
   }
   return;
 }

  /**********************************
   * Convert an integer to a byte array
   * @param i the integer to be converted
   * @param littleEndian true to write the low order byte first
   **********************************/
  public static byte[] intToByteArray(final long i, boolean littleEndian) {
    byte[] output = new byte[4];
    if ( littleEndian ) {
      output[0] = (byte)(i       & 0xFF);
      output[1] = (byte)((i >> 8)    & 0xFF);
      output[2] = (byte)((i >> 16) & 0xFF);
      output[3] = (byte)((i >> 24) & 0xFF);

    } else {
      output[3] = (byte)(i       & 0xFF);
      output[2] = (byte)((i >> 8)    & 0xFF);
      output[1] = (byte)((i >> 16) & 0xFF);
      output[0] = (byte)((i >> 24) & 0xFF);
    }
    return output;
  }

}
