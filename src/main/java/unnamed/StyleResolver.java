/*
 * Encodes the resolved properties of a StyleSheet into compact byte arrays and interns them, so
 * each distinct style is known by its index in the values vector. encodeProperties writes every
 * property of non-zero size into a buffer laid out by propertyOffsets. indexOfValue then returns
 * the index of an equal stored array, or appends the new one. readProperty, propertyType and
 * toPixels decode a property again from that index. Buffers end after the sheet's highest
 * property, and reads past that end fall back to defaultStyleData. The six font heights start at
 * zero, so initMetrics must run before any conversion that depends on font size.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class StyleResolver {
   // Sizes per property; the static initializer turns them into offsets in place
   private static final byte[] propertyOffsets = new byte[]{4, 0, 0, 0, 4, 1, 0, 1, 0, 0, 0, 0, 2, 1, 0, 1, 1, 1, 2, 0, 1, 0, 2, 2, 2, 2, 4, 4,
           4, 4, 2, 2, 2, 2, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 1, 0, 0, 0,
           0};
   /**
    * The default sheet encoded for every property. An empty sheet interns this array itself, and
    * reads beyond a shorter buffer fall back to it.
    */
   private static final byte[] defaultStyleData;
   /**
    * Maps the 3-bit unit tag of a 2-byte property to the type that propertyType reports: tags 4
    * and 5 (negative pixels) both give 9, and tag 6 gives 16.
    */
   private static final byte[] unitTypeClasses = new byte[]{0, 1, 3, 4, 9, 9, 16};
   private static int smallHeight;
   private static int smallBoldHeight;
   private static int mediumHeight;
   private static int mediumBoldHeight;
   private static int largeHeight;
   private static int largeBoldHeight;
   private Vector values = new Vector();
   private int callCount = 0;
   private long totalTimeMs = 0L;

   public static void initMetrics() {
      int small = ByteUtil.fontHeight(ByteUtil.fontCode(0, 8));
      int smallBold = ByteUtil.fontHeight(ByteUtil.fontCode(1, 8));
      int medium = ByteUtil.fontHeight(ByteUtil.fontCode(0, 0));
      int mediumBold = ByteUtil.fontHeight(ByteUtil.fontCode(1, 0));
      int large = ByteUtil.fontHeight(ByteUtil.fontCode(0, 16));
      int largeBold = ByteUtil.fontHeight(ByteUtil.fontCode(1, 16));
      // A small or large height equal to its medium neighbour is moved one pixel away, so the
      // three sizes stay distinct for the comparisons in fontLevel and resolveDimension; small 16
      // with medium 16 makes small 15.
      if (small == medium) {
         --small;
      }

      if (large == medium) {
         ++large;
      }

      if (smallBold == mediumBold) {
         --smallBold;
      }

      if (largeBold == mediumBold) {
         ++largeBold;
      }

      smallHeight = small;
      smallBoldHeight = smallBold;
      mediumHeight = medium;
      mediumBoldHeight = mediumBold;
      largeHeight = large;
      largeBoldHeight = largeBold;
   }

   public final int encodeProperties(StyleSheet sheet, int parentSize) {
      ++this.callCount;
      long start = System.currentTimeMillis();
      if (sheet != null && !sheet.isEmpty()) {
         // The length is the offset just past the highest property: highestProp 5 gives
         // propertyOffsets[6], which is 9 bytes.
         byte[] data = new byte[propertyOffsets[sheet.highestProp + 1]];
         this.writeProperties(sheet, sheet.highestProp, data, parentSize);
         int index = this.indexOfValue(data);
         // Only the non-empty path adds to the elapsed time, though every call is counted.
         this.totalTimeMs += System.currentTimeMillis() - start;
         return index;
      } else {
         // A null or empty sheet interns the shared default array, which then matches by
         // reference.
         return this.indexOfValue(defaultStyleData);
      }
   }

   private int indexOfValue(byte[] data) {
      int i = this.values.size();

      // Searches from the newest entry, matching first by reference and then byte by byte. A match
      // returns the older index and the new buffer is dropped, so equal styles share one index.
      outer:
      while(i-- > 0) {
         byte[] val;
         if ((val = this.valueAt(i)) == data) {
            return i;
         }

         if (val.length == data.length) {
            int j = val.length;

            while(j-- > 0) {
               if (val[j] != data[j]) {
                  continue outer;
               }
            }

            return i;
         }
      }

      this.values.addElement(data);
      return this.values.size() - 1;
   }

   public final void clearValues() {
      this.values.removeAllElements();
   }

   private byte[] valueAt(int i) {
      return (byte[])this.values.elementAt(i);
   }

   public final int readProperty(int index, int prop) {
      int size;
      // A property of size zero has no bytes and cannot be read.
      if ((size = this.propertySize(prop)) == 0) {
         throw new IllegalArgumentException();
      } else {
         byte[] data = this.valueAt(index);
         byte offset;
         // An offset at or past the buffer's end means the property was never written, so the
         // default encoding supplies it.
         if ((offset = propertyOffsets[prop]) >= data.length) {
            data = defaultStyleData;
         }

         switch(size) {
         case 1:
            return data[offset];
         case 2:
            // Two-byte layout: the top 3 bits hold a unit tag and the low 13 bits the magnitude.
            // Tag 6 keeps a signed byte in the second byte, and tag 5 stores a negated value:
            // bytes 0xA0 0x05 read as tag 5, magnitude 5, result -5.
            int valueUnit = (data[offset] & 255) >> 5;
            int value = ((data[offset] & 31) << 8 | data[offset + 1] & 255) & 8191;
            if (valueUnit == 6) {
               value = data[offset + 1];
            } else if (valueUnit == 5) {
               value = -value;
            }

            return value;
         case 4:
            // Four-byte values are big-endian, and only the top byte keeps its sign.
            return data[offset] << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
         default:
            return -1;
         }
      }
   }

   private int propertySize(int prop) {
      // After the static initializer runs, the gap to the next offset equals the size originally
      // stored for this property.
      return propertyOffsets[prop + 1] - propertyOffsets[prop];
   }

   public final int propertyType(int index, int prop) {
      switch(this.propertySize(prop)) {
         case 1:
            // One-byte properties 7, 13 and 51 report 19 and the others report 16, matching the
            // units writeProperties uses for them.
            return prop != 51 && prop != 13 && prop != 7 ? 16 : 19;
         case 2:
            byte[] data = this.valueAt(index);
            byte offset;
            if ((offset = propertyOffsets[prop]) >= data.length) {
               data = defaultStyleData;
            }

            int valueUnit = (data[offset] & 255) >> 5;
            return unitTypeClasses[valueUnit];
         case 4:
            return 17;
         default:
            return -1;
      }
   }

   public final int toPixels(int index, int prop, int parentSize) {
      int unit = this.propertyType(index, prop);
      int value = this.readProperty(index, prop);
      // Type 1 is a hundredths share of parentSize: value 50 with parentSize 200 gives 100.
      if (unit == 1) {
         return parentSize * value / 100;
      } else {
         switch(this.propertyType(index, prop)) {
         case 0:
         case 3:
            // Types 0 and 3 take hundredths of the font height chosen by the level in property 7,
            // so value 150 with a 16 px font gives 24; type 4 uses half that height.
            return value * metricByIndex(this.readProperty(index, 7)) / 100;
         case 4:
            return value * (metricByIndex(this.readProperty(index, 7)) >> 1) / 100;
         case 9:
            // Type 9 is already in pixels; every other type returns 0.
            return value;
         default:
            new StringBuffer().append("The unit/value ").append(unit).append("/").append(value)
                    .append(" of property ").append(prop).append(" can not convert to pixel directly!!!");
            return 0;
         }
      }
   }

   private void writeProperties(StyleSheet sheet, int highestProp, byte[] buffer, int parentSize) {
      // Properties of size zero are skipped; each value is stored at its property's offset by
      // writeValue.
      for(int prop = 0; prop <= highestProp; ++prop) {
         if (this.propertySize(prop) != 0) {
            int unit = sheet.unitAt(prop);
            int value = sheet.valueAt(prop);
            switch(prop) {
            case 5:
               int color;
               // Property 5 keeps only a unit-16 value; anything else is written as -1.
               if (sheet.hasValue(prop) && unit == 16) {
                  color = value;
               } else {
                  color = -1;
               }

               this.writeValue(buffer, prop, color, 16);
               break;
            case 7:
               int level;
               if (sheet.hasValue(prop) && unit == 19) {
                  level = value;
               } else {
                  // Without an explicit level, property 7 is derived from weight and size by
                  // fontLevel, which gives -1 when neither is set.
                  level = fontLevel(sheet);
               }

               this.writeValue(buffer, prop, level, 19);
               break;
            case 13:
            case 51:
               int decorFont;
               if (sheet.hasValue(prop) && unit == 19) {
                  decorFont = value;
               } else {
                  decorFont = -1;
               }

               this.writeValue(buffer, prop, decorFont, 19);
               break;
            default:
               switch(unit) {
               case 0:
               case 3:
               case 4:
                  // Units 0, 3 and 4 keep a tenth of the sheet value and unit 1 a thousandth, and
                  // toPixels divides both by 100 again: 1500 is stored as 150.
                  this.writeValue(buffer, prop, value / 10, unit);
                  break;
               case 1:
                  this.writeValue(buffer, prop, value / 1000, 1);
                  break;
               case 2:
               case 5:
               case 6:
               case 7:
               case 8:
               case 9:
                  int pixels = scaleByUnit(unit, value);
                  // Absolute lengths become pixels through scaleByUnit. Then, except for property
                  // 12, positive results are scaled by parentSize/256: 10 px with parentSize 512
                  // gives 20.
                  if (prop != 12 && parentSize > 0 && pixels > 0) {
                     pixels = pixels * parentSize / 256;
                  }

                  this.writeValue(buffer, prop, pixels, 9);
                  break;
               case 16:
                  this.writeValue(buffer, prop, value, 16);
                  break;
               case 17:
                  this.writeValue(buffer, prop, value, 17);
                  break;
               default:
                  this.writeValue(buffer, prop, -1, 16);
               }
            }
         }
      }

   }

   private void writeValue(byte[] buffer, int prop, int value, int unit) {
      int size = this.propertySize(prop);
      byte offset = propertyOffsets[prop];
      switch(size) {
      case 1:
         buffer[offset] = (byte)value;
         break;
      case 2:
         // Unit 16 writes the tag byte 0xC0 (-64), which readProperty sees as tag 6, followed by
         // the value as one signed byte.
         if (unit == 16) {
            buffer[offset] = -64;
            buffer[offset + 1] = (byte)value;
            break;
         }

         // Magnitudes are clamped to 13 bits, and negative values are set to 0 unless the unit is
         // 9.
         if (value > 8191) {
            new StringBuffer().append(value).append(" large than max value!!!");
            value = 8191;
         } else if (value < -8191) {
            new StringBuffer().append(value).append(" less than max negative value!!!");
            value = -8191;
         }

         if (value < 0 && unit != 9) {
            new StringBuffer().append(value).append(" less than 0, and its unit not support!!!");
            value = 0;
         }

         // The unit tag goes into the top 3 bits: unit 1 gives 0x2000, 3 gives 0x4000, 4 gives
         // 0x6000, and 9 gives 0x8000, or 0xA000 with the magnitude when negative (-5 px becomes
         // 0xA005). All other units leave tag 0.
         switch(unit) {
         case 0:
         case 2:
         case 5:
         case 6:
         case 7:
         case 8:
         default:
            break;
         case 1:
            value |= 8192;
            break;
         case 3:
            value |= 16384;
            break;
         case 4:
            value |= 24576;
            break;
         case 9:
            if (value >= 0) {
               value |= 32768;
            } else {
               value = -value | 40960;
            }
         }

         buffer[offset] = (byte)(value >> 8);
         buffer[offset + 1] = (byte)value;
         break;
      case 4:
         // Big-endian, the order readProperty reads back.
         buffer[offset] = (byte)(value >> 24);
         buffer[offset + 1] = (byte)(value >> 16);
         buffer[offset + 2] = (byte)(value >> 8);
         buffer[offset + 3] = (byte)value;
      }

   }

   public final void save(DataOutputStream stream) throws IOException {
      // A fixed marker and a zero come before the list; load checks the marker and skips the zero.
      stream.writeInt(324227632);
      stream.writeInt(0);
      Page.writeList(stream, this.values);
   }

   public final void load(DataInputStream stream) throws IOException {
      if (stream.readInt() != 324227632) {
         throw new IllegalArgumentException();
      } else {
         stream.readInt();
         this.values = Page.readList(stream);
      }
   }

   /**
    * Converts sheet values to pixels using StyleSheet.dpi: unit 8 with value 12000 and dpi 144
    * gives 12000*144/72/1000 = 24, and unit 9 only removes the factor of 1000.
    */
   private static int scaleByUnit(int unit, int value) {
      switch(unit) {
      case 2:
         return value * StyleSheet.dpi * 100 / 254 / 1000;
      case 3:
      case 4:
      default:
         return value;
      case 5:
         return value * StyleSheet.dpi / 1000;
      case 6:
         return value * StyleSheet.dpi * 10 / 254 / 1000;
      case 7:
         return value * StyleSheet.dpi / 6 / 1000;
      case 8:
         return value * StyleSheet.dpi / 72 / 1000;
      case 9:
         return value / 1000;
      }
   }

   /**
    * Resolves property 11 against parentSize; a null or empty sheet, or one without property 11,
    * keeps parentSize.
    */
   public static final int resolveDimension(StyleSheet sheet, int parentSize) {
      if (sheet != null && !sheet.isEmpty() && sheet.hasValue(11)) {
         int size = parentSize;
         int unit = sheet.unitAt(11);
         int value = sheet.valueAt(11);
         switch(unit) {
         case 0:
         case 3:
            // Unit 0 or 3 with value 1500 and parentSize 16 gives 24; unit 1 with value 50000
            // gives half of parentSize.
            size = value * parentSize / 1000;
            break;
         case 1:
            size = parentSize * value / 100000;
            break;
         case 2:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
            size = scaleByUnit(unit, value);
            break;
         case 4:
            // fontLevel cannot return -1 here, because property 11 is set.
            size = metricByIndex(fontLevel(sheet));
            break;
         case 16:
            // Unit-16 values choose fixed heights. Values 66 and 67 step back to medium only when
            // parentSize equals the small or the large height, and unlisted values become the
            // small height.
            switch(value) {
            case 10:
               size = mediumHeight;
               break;
            case 60:
            case 61:
            case 62:
               size = smallHeight;
               break;
            case 63:
               size = largeHeight;
               break;
            case 66:
            case 67:
               switch(value) {
               case 66:
                  size = parentSize == smallHeight ? mediumHeight : parentSize;
                  break;
               case 67:
                  size = parentSize == largeHeight ? mediumHeight : parentSize;
               }
               break;
            default:
               size = smallHeight;
            }
         }

         return size;
      } else {
         return parentSize;
      }
   }

   private static int fontLevel(StyleSheet sheet) {
      // Returns -1 when neither property 10 nor property 11 is set.
      if (sheet != null && !sheet.isEmpty() && (sheet.hasValue(10) || sheet.hasValue(11))) {
         int weight = sheet.valueAt(10);
         int size = metricByIndex(2);
         // The medium-height default is replaced only by a pixel size (unit 9).
         if (sheet.unitAt(11) == 9) {
            size = sheet.valueAt(11) / 1000;
         }

         // A weight of 71, 72, or 700000 and above counts as bold.
         boolean bold = weight == 71 || weight == 72 || weight >= 700000;

         int minValue;
         if (bold) {
            minValue = mediumBoldHeight;
         } else {
            minValue = mediumHeight;
         }

         int maxValue;
         if (bold) {
            maxValue = largeBoldHeight;
         } else {
            maxValue = largeHeight;
         }

         int level;
         // Sizes below the medium height give level 0, sizes below the large height give 2, and
         // larger sizes give 4, plus 1 when bold: 20 px regular, with medium 16 and large 22,
         // gives 2.
         if (size < minValue) {
            level = 0;
         } else if (size < maxValue) {
            level = 2;
         } else {
            level = 4;
         }

         if (bold) {
            ++level;
         }

         return level;
      } else {
         return -1;
      }
   }

   /**
    * Levels 0 to 5 select the six heights; any other value, including -1, returns the large bold
    * height.
    */
   public static int metricByIndex(int level) {
      switch(level) {
      case 0:
         return smallHeight;
      case 1:
         return smallBoldHeight;
      case 2:
         return mediumHeight;
      case 3:
         return mediumBoldHeight;
      case 4:
         return largeHeight;
      default:
         return largeBoldHeight;
      }
   }

   /**
    * The three listed codes map to units 3, 1 and 5, and every other code to 0.
    */
   public static int unitForCode(int code) {
      switch(code) {
      case 10:
         return 3;
      case 25:
         return 1;
      case 26:
         return 5;
      default:
         return 0;
      }
   }

   static {
      // Replaces each size with the running total before it, so propertyOffsets[i] becomes
      // property i's start; the total of 94 bytes fits in a byte. It then encodes properties 0 to
      // 63 of the default sheet. This block comes after the field initializers it relies on.
      int offset = 0;
      int length = propertyOffsets.length;

      for(int i = 0; i < length; ++i) {
         byte size = propertyOffsets[i];
         propertyOffsets[i] = (byte)offset;
         offset += size;
      }

      defaultStyleData = new byte[offset];
      (new StyleResolver()).writeProperties(StyleSheet.defaultSheet, 63, defaultStyleData, 0);
   }
}
