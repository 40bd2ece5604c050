package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class StyleResolver {
   // Sizes per property; the static initializer turns them into offsets in place
   private static final byte[] layoutOffsets = new byte[]{4, 0, 0, 0, 4, 1, 0, 1, 0, 0, 0, 0, 2, 1, 0, 1, 1, 1, 2, 0, 1, 0, 2, 2, 2, 2, 4, 4,
           4, 4, 2, 2, 2, 2, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 1, 0, 0, 0,
           0};
   private static final byte[] defaultStyleData;
   private static final byte[] unitTypeClasses = new byte[]{0, 1, 3, 4, 9, 9, 16};
   private static int fontSmall;
   private static int fontMedium;
   private static int fontDefault;
   private static int fontLarge;
   private static int fontXLarge;
   private static int fontHuge;
   private Vector values = new Vector();
   private int callCount = 0;
   private long totalTimeMs = 0L;

   public static void initMetrics() {
      int ms = ByteUtil.fontHeight(ByteUtil.fontCode(0, 8));
      int mm = ByteUtil.fontHeight(ByteUtil.fontCode(1, 8));
      int dd = ByteUtil.fontHeight(ByteUtil.fontCode(0, 0));
      int dm = ByteUtil.fontHeight(ByteUtil.fontCode(1, 0));
      int bs = ByteUtil.fontHeight(ByteUtil.fontCode(0, 16));
      int bm = ByteUtil.fontHeight(ByteUtil.fontCode(1, 16));
      if (ms == dd) {
         --ms;
      }

      if (bs == dd) {
         ++bs;
      }

      if (mm == dm) {
         --mm;
      }

      if (bm == dm) {
         ++bm;
      }

      fontSmall = ms;
      fontMedium = mm;
      fontDefault = dd;
      fontLarge = dm;
      fontXLarge = bs;
      fontHuge = bm;
   }

   public final int encodeProperties(StyleSheet ss, int parentSize) {
      ++this.callCount;
      long start = System.currentTimeMillis();
      if (ss != null && !ss.isEmpty()) {
         byte[] data = new byte[layoutOffsets[ss.propIndex + 1]];
         this.writeProperties(ss, ss.propIndex, data, parentSize);
         int index = this.indexOfValue(data);
         this.totalTimeMs += System.currentTimeMillis() - start;
         return index;
      } else {
         return this.indexOfValue(defaultStyleData);
      }
   }

   private int indexOfValue(byte[] data) {
      int i = this.values.size();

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
      if ((size = this.propertySize(prop)) == 0) {
         throw new IllegalArgumentException();
      } else {
         byte[] ctx = this.valueAt(index);
         byte layoutOffset;
         if ((layoutOffset = layoutOffsets[prop]) >= ctx.length) {
            ctx = defaultStyleData;
         }

         switch(size) {
         case 1:
            return ctx[layoutOffset];
         case 2:
            int valueUnit = (ctx[layoutOffset] & 255) >> 5;
            int value = ((ctx[layoutOffset] & 31) << 8 | ctx[layoutOffset + 1] & 255) & 8191;
            if (valueUnit == 6) {
               value = ctx[layoutOffset + 1];
            } else if (valueUnit == 5) {
               value = -value;
            }

            return value;
         case 4:
            return ctx[layoutOffset] << 24 | (ctx[layoutOffset + 1] & 255) << 16 | (ctx[layoutOffset + 2] & 255) << 8 | ctx[layoutOffset + 3] & 255;
         default:
            return -1;
         }
      }
   }

   private int propertySize(int prop) {
      return layoutOffsets[prop + 1] - layoutOffsets[prop];
   }

   public final int propertyType(int index, int prop) {
      switch(this.propertySize(prop)) {
         case 1:
            return prop != 51 && prop != 13 && prop != 7 ? 16 : 19;
         case 2:
            byte[] ctx = this.valueAt(index);
            byte layoutOffset;
            if ((layoutOffset = layoutOffsets[prop]) >= ctx.length) {
               ctx = defaultStyleData;
            }

            int valueUnit = (ctx[layoutOffset] & 255) >> 5;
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
      if (unit == 1) {
         return parentSize * value / 100;
      } else {
         switch(this.propertyType(index, prop)) {
         case 0:
         case 3:
            return value * metricByIndex(this.readProperty(index, 7)) / 100;
         case 4:
            return value * (metricByIndex(this.readProperty(index, 7)) >> 1) / 100;
         case 9:
            return value;
         default:
            new StringBuffer().append("The unit/value ").append(unit).append("/").append(value)
                    .append(" of property ").append(prop).append(" can not convert to pixel directly!!!");
            return 0;
         }
      }
   }

   private void writeProperties(StyleSheet ss, int highestProp, byte[] buffer, int parentSize) {
      for(int prop = 0; prop <= highestProp; ++prop) {
         if (this.propertySize(prop) != 0) {
            int unit = ss.unitAt(prop);
            int value = ss.valueAt(prop);
            switch(prop) {
            case 5:
               int color;
               if (ss.hasValue(prop) && unit == 16) {
                  color = value;
               } else {
                  color = -1;
               }

               this.writeValue(buffer, prop, color, 16);
               break;
            case 7:
               int fontSize;
               if (ss.hasValue(prop) && unit == 19) {
                  fontSize = value;
               } else {
                  fontSize = encodeUnit(ss);
               }

               this.writeValue(buffer, prop, fontSize, 19);
               break;
            case 13:
            case 51:
               int decorFont;
               if (ss.hasValue(prop) && unit == 19) {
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
      byte layoutOffset = layoutOffsets[prop];
      switch(size) {
      case 1:
         buffer[layoutOffset] = (byte)value;
         break;
      case 2:
         if (unit == 16) {
            buffer[layoutOffset] = -64;
            buffer[layoutOffset + 1] = (byte)value;
            break;
         }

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

         buffer[layoutOffset] = (byte)(value >> 8);
         buffer[layoutOffset + 1] = (byte)value;
         break;
      case 4:
         buffer[layoutOffset] = (byte)(value >> 24);
         buffer[layoutOffset + 1] = (byte)(value >> 16);
         buffer[layoutOffset + 2] = (byte)(value >> 8);
         buffer[layoutOffset + 3] = (byte)value;
      }

   }

   public final void save(DataOutputStream stream) throws IOException {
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

   public static final int resolveDimension(StyleSheet ss, int parentSize) {
      if (ss != null && !ss.isEmpty() && ss.hasValue(11)) {
         int value = parentSize;
         int unit = ss.unitAt(11);
         int value2 = ss.valueAt(11);
         switch(unit) {
         case 0:
         case 3:
            value = value2 * parentSize / 1000;
            break;
         case 1:
            value = parentSize * value2 / 100000;
            break;
         case 2:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
            value = scaleByUnit(unit, value2);
            break;
         case 4:
            value = metricByIndex(encodeUnit(ss));
            break;
         case 16:
            switch(value2) {
            case 10:
               value = fontDefault;
               break;
            case 60:
            case 61:
            case 62:
               value = fontSmall;
               break;
            case 63:
               value = fontXLarge;
               break;
            case 66:
            case 67:
               switch(value2) {
               case 66:
                  value = parentSize == fontSmall ? fontDefault : parentSize;
                  break;
               case 67:
                  value = parentSize == fontXLarge ? fontDefault : parentSize;
               }
               break;
            default:
               value = fontSmall;
            }
         }

         return value;
      } else {
         return parentSize;
      }
   }

   private static int encodeUnit(StyleSheet ss) {
      if (ss != null && !ss.isEmpty() && (ss.hasValue(10) || ss.hasValue(11))) {
         int base = ss.valueAt(10);
         int minor = metricByIndex(2);
         if (ss.unitAt(11) == 9) {
            minor = ss.valueAt(11) / 1000;
         }

         boolean bold = base == 71 || base == 72 || base >= 700000;

         int minValue;
         if (bold) {
            minValue = fontLarge;
         } else {
            minValue = fontDefault;
         }

         int maxValue;
         if (bold) {
            maxValue = fontHuge;
         } else {
            maxValue = fontXLarge;
         }

         int level;
         if (minor < minValue) {
            level = 0;
         } else if (minor < maxValue) {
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

   public static int metricByIndex(int index) {
      switch(index) {
      case 0:
         return fontSmall;
      case 1:
         return fontMedium;
      case 2:
         return fontDefault;
      case 3:
         return fontLarge;
      case 4:
         return fontXLarge;
      default:
         return fontHuge;
      }
   }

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
      int offset = 0;
      int length = layoutOffsets.length;

      for(int i = 0; i < length; ++i) {
         byte item = layoutOffsets[i];
         layoutOffsets[i] = (byte)offset;
         offset += item;
      }

      defaultStyleData = new byte[offset];
      (new StyleResolver()).writeProperties(StyleSheet.defaultSheet, 63, defaultStyleData, 0);
   }
}
