import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameScreen 
  extends GameCanvas
  implements PlayerListener, Runnable, CommandListener
{
  public static int state;
  public static boolean isRendering; // Флаг отрисовки моделей
  public static int[] menuOptions; // Пары [тип, id]: тип 0 — спрайт, иначе — модель
  /**
   * Holds at most 31 rows × 7 slots × 4 = 868 ints.
   */
  public static int[] frameBuffer; // Объекты к отрисовке: флаги, x, y, z
  public static int frameCounter; // Число заполненных элементов frameBuffer
  public static int[] carData; // Таблица спрайтов: узел и рамка кадра
  public static Texture2D mainTexture; // Текстура спрайтов и моделей
  public static Graphics3D graphics3D; // Графический объект
  public static Camera camera; // Камера
  public Appearance appearance; // Внешний вид дороги и объектов
  public Appearance appearance2;
  public static Background background;  // Задний фон
  public static TriangleStripArray stripArray; // Массив полигона для прямоугольников сегмента 
  public static VertexArray vertexArray; // Массив вершин сетки полигонов для прямоугольников сегмента 
  public static VertexArray colorArray; // Массив цветов сетки полигонов для прямоугольников сегмента 
  public VertexBuffer vertexBuffer; // Буфер вершин
  public Node[] nodes; // Узлы спрайтов
  public static PolygonMode polygonMode;
  public Mesh[] meshes; // Массив моделей
  public static Transform cameraTransform; // Трансформация камеры
  public int offsetX2; // Смещение изображения по оси X
  public int frameCount; // Смещение изображения по оси Y
  public int cursor; // Смещение изображения по оси Z
  /**
   * One strip row: 39 shorts for the 13 points of one segment, then 39 for the segment before it.
   */
  public static final short[] vertexPositions; // Массив вершин сетки полигонов для прямоугольников сегмента 
  /**
   * 104 bytes of RGBA, split the same way at offset 52.
   */
  public static final byte[] vertexBytes; // Массив цветов сетки полигонов для прямоугольников сегмента 
  
  public ResourceLoader midlet;
  
  public static int activeCount; // Яркость сцены (128..255)
  public static int timer;
  public static int playerIndex;
  public static int brakeIndex;
  public static int pendingIndex; // Сегмент, подсвечиваемый белым, если flagT не установлен
  public static int columnOffset; // Сегмент, подсвечиваемый белым
  public static boolean flagT;
  public static int audioState; // При значении 1 сегмент endPos подсвечивается красным
  public static int endPos;
  public static int[] bitmapOffsets; // Пары [центр изгиба, тип изгиба]
  public static int[] curveWidths; // Ширина изгиба по его типу
  public static int curveIndex; // Индекс текущего изгиба в bitmapOffsets
  public static int curveCenter; // Центральная точка изгиба трассы
  public static int curveHalfWidth; // Ширина текущего изгиба трассы
  public static boolean inCurve; // Состояние игрока на изгибе трассы
  public static int[] edgeStart; // Поперечные смещения точек профиля сегмента
  public static int[] colors; // Цвета точек профиля сегмента
  public static int[] edgeFlags; // Высоты точек профиля сегмента
  /**
   * 2688 ints hold 32 segments of 84 ints each. A segment is 13 profile points and 8 object slots,
   * four ints per entry: flag with colour or type, then x, y, z.
   */
  public static int[] lookupA; // Кольцевой буфер точек и объектов сегментов
  public static int fogStart; // Позиция записи в кольцевом буфере lookupA
  public static int fogEnd; // Заполненная длина кольцевого буфера lookupA
  public static int segmentIndex2; // Текущий сегмент трассы
  public static int cosValue; // Множитель поперечного смещения по оси X
  public static int cosCache; // Множитель поперечного смещения по оси Z
  
  /**
   * 12 ints per segment, read from dataBase onward. +0..+2 are base x, y, z; +4 is the angle;
   * +5/+6 and +7/+8 are object type and side; +9 holds flags; +10 and +11 are edge heights.
   */
  public static int[] trackData; // Данные трассы
  public static int dataBase; // Начальный индекс данных в trackData
  public static boolean wrapped; // Индексы трассы переходят через начало
  
  public static int[] elementData; // Описания изображений: ресурс палитры, размеры
  public static final byte[] pngHeader;
  public static final byte[] pngEndChunk;
  public static final byte[] pngChunkBytes;
  
  private void renderFrame(Graphics graphics) {
    int column, colorIndex, color, row, prevPos, posIndex, fade, red, green, blue, objectPos;
    graphics.setClip(0, 0, 320, 240);
    try {
      // Дорога рисуется без текстуры
      appearance.setTexture(0, null);
      bindRenderTarget(graphics, 1);
      graphics3D.clear(background);
      // Настраиваем камеру
      updateTransform();
      graphics3D.setCamera(camera, cameraTransform);
      frameCounter = 0;
      row = 1;
      // Rows are built walking back from the newest segment, just before fogStart. Each row joins
      // a segment to the one before it, giving 31 rows of 26 vertices.
      int rowPos = (fogStart - 84);
      if (rowPos < 0) {
        rowPos += 2688;
      }
      int prevRowPos = (rowPos - 84);
      if (prevRowPos < 0) {
        prevRowPos += 2688;
      }
      int vertexOffset = 0;
      // Brightness starts at activeCount − 120 and grows by 4 per row, up to 255. With activeCount
      // 255 it runs 135, 139, … and reaches 255 on row 31.
      if ((fade = (activeCount - 120)) < 0) {
        fade = 0;
      }
      do {
        column = 0;
        prevPos = prevRowPos;
        posIndex = 0;
        colorIndex = 0;
        while (column < 13) {
          red = lookupA[prevPos] >> 16 & 0xFF;
          green = lookupA[prevPos] >> 8 & 0xFF;
          blue = lookupA[prevPos] & 0xFF;
          // Each channel is scaled by fade/256, so 200 at fade 128 becomes 100.
          color = red * fade >> 8 << 16
              | green * fade >> 8 << 8
              | blue * fade >> 8;
          // Points 5 and 6 are the middle of the 13-point profile. segmentIndex2 − row is the
          // segment whose colour this strip takes. White is set after red, so white wins.
          if (column >= 5 && column < 7) {
            if (audioState == 1 && segmentIndex2 - row == endPos) {
              color = 0xFF0000;
            }
            if (segmentIndex2 - row == columnOffset + 2 || segmentIndex2 - row - 0 == pendingIndex + 2 && !flagT) {
              color = 0xFFFFFF;
            }
          }
          // This pre-increment skips the flag word, and the three reads take x, y, z relative to
          // the camera offsets. Each vertex gets alpha 0xFF.
          ++rowPos;
          ++prevPos;
          vertexPositions[posIndex] = (short) ((lookupA[rowPos++] >> 0) - offsetX2);
          vertexPositions[39 + posIndex] = (short) ((lookupA[prevPos++] >> 0) - offsetX2);
          vertexBytes[colorIndex] = (byte) (color >> 16);
          vertexBytes[52 + colorIndex] = (byte) (color >> 16);
          ++posIndex;
          ++colorIndex;
          vertexPositions[posIndex] = (short) ((lookupA[rowPos++] >> 0) - frameCount);
          vertexPositions[39 + posIndex] = (short) ((lookupA[prevPos++] >> 0) - frameCount);
          vertexBytes[colorIndex] = (byte) (color >> 8);
          vertexBytes[52 + colorIndex] = (byte) (color >> 8);
          ++posIndex;
          ++colorIndex;
          vertexPositions[posIndex] = (short) ((lookupA[rowPos++] >> 0) - cursor);
          vertexPositions[39 + posIndex] = (short) ((lookupA[prevPos++] >> 0) - cursor);
          vertexBytes[colorIndex] = (byte) color;
          vertexBytes[52 + colorIndex] = (byte) color;
          ++posIndex;
          ++colorIndex;
          vertexBytes[colorIndex] = -1;
          vertexBytes[52 + colorIndex] = -1;
          ++colorIndex;
          ++column;
        }
        // Copies 26 vertices (78 shorts, 104 bytes) into the shared arrays at this row's offset.
        vertexArray.set(vertexOffset, 26, vertexPositions);
        colorArray.set(vertexOffset, 26, vertexBytes);
        vertexOffset += 26;
        objectPos = rowPos;
        // Собираем видимые объекты сегмента
        for (++column; column < 21; ++column) {
          // Only entries with bit 0x8000000 set and bit 0x10000000 clear are kept. Empty slots
          // hold 0 in their first word.
          if (((color = lookupA[objectPos]) & 0x8000000) != 0 && (color & 0x10000000) == 0) {
            frameBuffer[frameCounter++] = color;
            frameBuffer[frameCounter++] = lookupA[objectPos + 1] - offsetX2;
            frameBuffer[frameCounter++] = lookupA[objectPos + 2] - frameCount;
            frameBuffer[frameCounter++] = lookupA[objectPos + 3] - cursor;
          }
          objectPos += 4;
        }
        if ((fade += 4) > 255) {
          fade = 255;
        }
        rowPos = prevRowPos;
        prevRowPos -= 84;
        ++row;
        if (prevRowPos < 0) {
          prevRowPos += 2688;
        }
      } while (row < 32);
      graphics3D.render(vertexBuffer, stripArray, appearance, null);
      // Рисуем собранные объекты: спрайты и модели
      appearance.setTexture(0, mainTexture);
      int objectIndex = 0;
      while (objectIndex < frameCounter) {
        int flags = frameBuffer[objectIndex++];
        // Координаты объекта
        int x = frameBuffer[objectIndex++];
        int y = frameBuffer[objectIndex++];
        int z = frameBuffer[objectIndex++];
        // The low 4 bits pick a [type, id] pair in menuOptions. The remaining bits, shifted by 6,
        // give the mesh angle.
        int objectValue = flags >> 4;
        int slot = (flags & 0xF) << 1;
        if (menuOptions[slot] == 0) {
          int width = 12 * 254;
          int height = 12 * 254;
          if (menuOptions[slot + 1] == 0 || menuOptions[slot + 1] == 15) {
            width = 60 * 254;
            height = 60 * 254;
          }
          // Увеличиваем спрайт типа 50
          if (menuOptions[slot + 1] == 50) {
            // 153600/65536 = 2.34375, so 3048 becomes 7143. Id 50 always starts from 3048; 15240 ×
            // 153600 would exceed the int range.
            width = 153600 * width >> 16;
            height = 153600 * height >> 16;
          }
          // Sprites of pair 0 are never drawn.
          if (slot != 0)
          drawSprite(graphics3D, x, y, z, width, height, menuOptions[slot + 1], 1);
        } else if (isRendering) {
          int angle = objectValue << 6;
          if (menuOptions[slot + 1] == 4) {
            // 128 << 10 = 2^17 is half a turn, so mesh 4 is turned a further 180 degrees.
            angle += 128 << 10;
          }
          drawMesh(graphics3D, x, y, z, angle, menuOptions[slot + 1]);
        }
      }
    } catch (Exception exception) {
      ((MIDlet) midlet).notifyDestroyed();
      System.exit(-1);
    }
    bindRenderTarget(graphics, 0);
  }
  
  /**
   * frameIndex is an offset into carData, not a frame number. Each five-int record there holds a
   * node index and the crop corners x0, y0, x1, y1.
   */
  private void drawSprite(Graphics3D graphics3D, int x, int y, int z, int spriteWidth, int spriteHeight, int frameIndex, int vAlign)
  {
    // Получаем id спрайта из таблицы спрайтов
    int spriteId = carData[frameIndex];
    // Масштабируем размер по размеру кадра спрайта
    if ((vAlign & 0x1) != 0)
    {
      // Bit 0 of vAlign scales the size by the crop size over 256. A 64-pixel-wide crop turns 3048
      // into 762.
      spriteWidth = spriteWidth * (carData[frameIndex + 3] - carData[frameIndex + 1]) >> 8;
      spriteHeight = spriteHeight * (carData[frameIndex + 4] - carData[frameIndex + 2]) >> 8;
    }
    // Получаем половину размера спрайта
    int halfSpriteSize = (int)(spriteWidth * 0.5F);
    int halfSizeY = (int)(spriteHeight * 0.5F);
    // Масштабируем
    float scaleX = halfSpriteSize / 256.0F;
    float scaleY = halfSizeY / 256.0F;
    // Переводим из фиксированной точки (разделить, а не сдвиг)
    float translateX = x / 256.0F;
    float translateY = y / 256.0F;
    float translateZ = z / 256.0F;
    
    // One node is shared by every sprite that uses it, so its crop must be set before each render.
    Transform transform = new Transform();
    ((Sprite3D)nodes[spriteId]).setCrop(carData[frameIndex + 1], carData[frameIndex + 2], carData[frameIndex + 3] - carData[frameIndex + 1], carData[frameIndex + 4] - carData[frameIndex + 2]);
    // Поднимаем спрайт над точкой опоры
    transform.postTranslate(translateX, translateY + scaleY / 2.0F, translateZ);
    transform.postScale(scaleX, scaleY, 0.0F);
    graphics3D.render(nodes[spriteId], transform);
  }
  
  private void drawMesh(Graphics3D graphics3D, int x, int y, int z, int angle, int frameIndex)
  {
    if (meshes[frameIndex] == null)
      return;
    Transform transform = new Transform();
    
    // Угол в градусах из фиксированной точки
    float rotation = angle * 0.001373291F;
    
    // Позиция и поворот модели
    transform.postTranslate(x / 256.0F, y / 256.0F, z / 256.0F);
    
    transform.postRotate(rotation, 0.0F, 1.0F, 0.0F);

    // Масштаб модели с отражением по оси X
    if (frameIndex == 0) {
      // Only mesh 0 uses 40. The scale applies to vertices before the rotation and translation.
      transform.postScale(-40.0F, 40.0F, 40.0F);
    } else {
      transform.postScale(-25.0F, 25.0F, 25.0F);
    }
    graphics3D.render(meshes[frameIndex], transform);
  }
  
  // Собирает в памяти палитровый PNG (данные без сжатия) и создаёт из него текстуру
  private Texture2D createPngTexture(int index) {
    int resourceId = elementData[index + 2];
    int width = elementData[index + 4] & '\uffff';
    int height = elementData[index + 4] >> 16;
    byte[] loaded;
    loadPalette:
    {
      if (resourceId < 0) {
        loaded = null;
      } else {
        DataInputStream stream = new DataInputStream(ResourceLoader.openResource(resourceId));
        byte[] data;
        try {
          // The palette resource starts with the entry count minus one, followed by three bytes
          // per entry.
          data = new byte[(stream.read() + 1) * 3];
          stream.read(data, 0, data.length);
        } catch (Exception exception) {
          loaded = null;
          break loadPalette;
        }

        try {
          stream.close();
        } catch (Exception exception) {
        }

        loaded = data;
      }
    }
    byte[] palette = loaded;
    byte[] pixels = new byte[width * height];
    readFrame(index, 0, pixels, 0, null);
    int rowBytes = width * 8 + 7 >> 3;
    int dataSize = (rowBytes + 1) * height;
    // Each stored deflate block holds only whole rows and stays under the 65535-byte limit for
    // stored blocks. For width 100 a row is 101 bytes, so blockSize is 633 × 101 = 63933.
    int blockSize = 64000 / (rowBytes + 1) * (rowBytes + 1);
    // The total size is made of: 33 bytes for the signature and IHDR chunk, 12 plus the palette
    // for the palette chunk, and the 13 copied bytes. Then the IDAT chunk: 12 overhead, 2 zlib
    // header bytes, 4 checksum bytes, 5 per stored block and dataSize. Last come 12 bytes for the
    // closing chunk.
    byte[] png = new byte[33 + (12 + palette.length) + 13 + (18 + 5 * ((dataSize + blockSize - 1) / blockSize) + dataSize) + 12];
    System.arraycopy(pngHeader, 0, png, 0, 29);
    // Only the low two bytes of width and height are written, so both must stay below 65536.
    png[18] = (byte) (width >> 8);
    png[19] = (byte) width;
    png[22] = (byte) (height >> 8);
    png[23] = (byte) height;
    png[24] = 8;
    // Chains three writes: the IHDR CRC over its 17 bytes (chunk type and 13 data bytes ending at
    // 29), then the palette length and the palette chunk type. writeInt returns the position after
    // the int.
    int pos = writeInt(png, writeInt(png, writeInt(png, 29, crc32(png, 29, 17)), palette.length), 1347179589);
    System.arraycopy(palette, 0, png, pos, palette.length);
    int paletteEnd = pos + palette.length;
    pos = writeInt(png, paletteEnd, crc32(png, paletteEnd, palette.length + 4));
    System.arraycopy(pngChunkBytes, 0, png, pos, 13);
    pos += 13;
    pos = writeInt(png, writeInt(png, pos, dataSize + 6 + 5 * ((dataSize + blockSize - 1) / blockSize)), 1229209940);
    png[pos++] = 120;
    png[pos++] = -38;

    // Несжатые блоки deflate, в каждой строке байт фильтра 0
    for (int offset = 0; offset < dataSize; offset += blockSize) {
      int length;
      if ((length = dataSize - offset) > blockSize) {
        length = blockSize;
      }

      // Stored block header: the final-block flag, then LEN and its ones' complement, both
      // little-endian.
      png[pos++] = (byte) (length + offset == dataSize ? 1 : 0);
      png[pos++] = (byte) length;
      png[pos++] = (byte) (length >> 8);
      png[pos++] = (byte) ~length;
      png[pos++] = (byte) (~length >> 8);

      for (int line = offset / (rowBytes + 1); line < (offset + length) / (rowBytes + 1); line++) {
        png[pos++] = 0;
        System.arraycopy(pixels, line * rowBytes, png, pos, rowBytes);
        pos += rowBytes;
      }
    }

    // Контрольная сумма Adler-32, заголовки блоков пропускаются
    int dataEnd = pos;
    // The checksum covers only row data. That is dataSize bytes, with the 5-byte headers of the
    // later blocks in between, which the loop skips.
    int checkedLength = dataSize + 5 * ((dataSize - 1) / blockSize);
    int sumA = 1;
    int sumB = 0;
    int remaining = blockSize;
    for (int k = pos - checkedLength; k < pos; k++) {
      sumA = (sumA + (png[k] & 255)) % 65521;
      sumB = (sumB + sumA) % 65521;
      if (--remaining == 0) {
        // Together with the loop's k++, this lands on the first data byte of the next block.
        k += 5;
        remaining = blockSize;
      }
    }

    pos = writeInt(png, dataEnd, (sumB << 16) + sumA);
    // The CRC covers the chunk type, zlib header, block headers, row data and checksum. That is 10
    // + dataSize + 5 per block, written here as 15 + 5 × (blocks − 1).
    pos = writeInt(png, pos, crc32(png, pos, 15 + dataSize + 5 * ((dataSize - 1) / blockSize)));
    System.arraycopy(pngEndChunk, 0, png, pos, 12);
    Image image = Image.createImage(png, 0, png.length);
    Texture2D texture;
    (texture = new Texture2D(new Image2D(100, image))).setBlending(228);
    // The pixel and PNG arrays are no longer referenced after this point.
    System.gc();
    return texture;
  }
  
  // Вычисляет яркость сцены и ограничивает её диапазоном 128..255
  private static void computeBrightness(int value) {
    // The high 16 bits are scaled by 356/256, so 100 gives 139. Values below 93 clamp to 128, and
    // 184 or more give 255.
    int val = (activeCount = (value >> 16) * 356 >> 8);
    if (val < 128) {
      activeCount = 128;
    } else if (val >= 255) {
      activeCount = 255;
    }
  }
  
  // Включает отрисовку моделей
  private static void enableSprites() {
    isRendering = true;
    return;
  }
  
  // Отключает отрисовку моделей
  private static void disableSprites() {
    isRendering = false;
    return;
  }

  // Заполняет в кольцевом буфере точки профиля и объекты одного сегмента трассы
  private void buildSegment(int trackPos, int direction) {
    int segment = trackPos / 12;
    segmentIndex2 = segment;
    
    int index = (trackPos + 0);
    // Once the track wraps, positions before dataBase lie past the track end. 131376 = 12 × 10948
    // keeps the index on segment boundaries.
    if (wrapped && index < dataBase) {
      index += 131376;
    }
    int baseX = trackData[index - dataBase] << 4;
    index = (trackPos + 1);
    if (wrapped && index < dataBase) {
      index += 131376;
    }
    int baseY = trackData[index - dataBase] << 4;
    index = (trackPos + 2);
    if (wrapped && index < dataBase) {
      index += 131376;
    }
    int baseZ = trackData[index - dataBase] << 4;
    index = (trackPos + 4);
    if (wrapped && index < dataBase) {
      index += 131376;
    }
    int angle = (trackData[index - dataBase] & '\uffff') << 3;
    computeTrig(angle);
    int writePos;
    if (direction == 0) {
      if (fogEnd < 2688) {
        fogEnd += 84;
      }

      writePos = fogStart;
      fogStart += 84;
      if (fogStart >= 2688) {
        fogStart -= 2688;
      }
    } else {
      // Steps back from fogStart by the filled length plus one segment, wrapped into 0..2687. When
      // the buffer is full this is the newest slot (fogStart 168 gives 84). That slot then becomes
      // the oldest as fogStart moves back.
      for (writePos = fogStart - fogEnd - 84; writePos < 0; writePos += 2688) {
      }

      if (fogEnd >= 2688) {
        fogStart -= 84;
        if (fogStart < 0) {
          fogStart += 2688;
        }
      }
    }

    index = (trackPos + 9);
    if (wrapped && index < dataBase) {
      index += 131376;
    }
    int segmentFlags = trackData[index - dataBase];
    // The low 5 bits choose one of 32 thirteen-point profiles, so edgeStart, edgeFlags and colors
    // need 416 entries.
    int profile = 13 * (segmentFlags & 31);

    for (int point = 0; point < 13; ++point) {
      int offset = edgeStart[profile + point];
      int height = edgeFlags[profile + point];
      int color = colors[profile + point];
      if (point == 1) {
        index = (trackPos + 10);
        if (wrapped && index < dataBase) {
          index += 131376;
        }
        height = trackData[index - dataBase] << 4;
      }

      if (point == 0) {
        index = (trackPos + 10);
        if (wrapped && index < dataBase) {
          index += 131376;
        }
        // Extends the slope from point 2 to point 1 out to point 0, as an offset from point 2's
        // profile height. Offsets 2000 and 1000 apart with a rise of 160 give 320. Points 1 and 2
        // must have different offsets.
        height = (edgeStart[profile + 2] - edgeStart[profile + 0]) * ((trackData[index - dataBase] << 4) - edgeFlags[profile + 2]) / (edgeStart[profile + 2] - edgeStart[profile + 1]);
      }

      if (point == 11) {
        index = (trackPos + 11);
        if (wrapped && index < dataBase) {
          index += 131376;
        }
        height = trackData[index - dataBase] << 4;
      }

      if (point == 12) {
        index = (trackPos + 10);
        if (wrapped && index < dataBase) {
          index += 131376;
        }
        // Points 10 and 11 must have different offsets, or this divides by zero.
        height = (edgeStart[profile + 13 - 3] - edgeStart[profile + 13 - 1]) * ((trackData[index - dataBase] << 4) - edgeFlags[profile + 13 - 3]) / (edgeStart[profile + 13 - 3] - edgeStart[profile + 13 - 2]);
      }

      // This exact colour stays on odd segments and becomes 13228251 on even ones. Other colours
      // with a zero top byte, except 4480827, are faded on even segments.
      if (color == 15021888) {
        if ((segment & 1) != 1) {
          color = 13228251;
        }
      } else if ((color & -16777216) == 0 && (segment & 1) == 0 && color != 4480827) {
        color = fadeColor(color, 13);
      }

      // renderFrame needs bit 0x8000000 to see the entry. Objects use the opposite sign: a
      // positive side lies where a negative profile offset does.
      lookupA[writePos++] = 134217728 | color;
      // cosValue and cosCache are multipliers with 65536 as one, so 2700 × 65536 >> 16 stays 2700.
      lookupA[writePos++] = baseX - (offset * cosValue >> 16);
      lookupA[writePos++] = baseY + height;
      lookupA[writePos++] = baseZ + (offset * cosCache >> 16);
    }
    
    boolean inCurveZone = false;
    boolean curveTypeOne = false;
    // Moves to the next [center, type] pair once the segment passes the end of the current curve.
    // Only one pair advances per call, with wrap-around, so bitmapOffsets needs an even length.
    if (inCurve && segment >= curveCenter + (curveHalfWidth >> 1)) {
      curveIndex = (curveIndex + 2) % bitmapOffsets.length;
      curveCenter = bitmapOffsets[curveIndex + 0];
      curveHalfWidth = curveWidths[bitmapOffsets[curveIndex + 1]];
      inCurve = false;
    }

    // The zone is inclusive. Inside it, positive-side scenery is left out; type 1 curves also drop
    // the negative side.
    if (segment >= curveCenter - (curveHalfWidth >> 1) && segment <= curveCenter + (curveHalfWidth >> 1)) {
      inCurveZone = true;
      if (bitmapOffsets[curveIndex + 1] == 1) {
        curveTypeOne = true;
      }

      inCurve = true;
    }

    index = (trackPos + 5);
    if (wrapped && index < dataBase) {
      index += 131376;
    }
    int objectType;
    // The type is masked to 16 bits, so it cannot touch the 0x48000000 flag bits. Its low 4 bits
    // later pick the menuOptions pair.
    if ((objectType = trackData[index - dataBase] & '\uffff') != 0) {
      index = (trackPos + 6);
      if (wrapped && index < dataBase) {
        index += 131376;
      }

      int side = trackData[index - dataBase];
      int objectX = baseX + (side * cosValue >> 16);
      int objectZ = baseZ - (side * cosCache >> 16);
      int objectY = computeEdgeSpan(objectX, objectZ, trackPos);
      lookupA[writePos++] = 1207959552 | objectType;
      lookupA[writePos++] = objectX;
      lookupA[writePos++] = objectY;
      lookupA[writePos++] = objectZ;
    } else {
      // An empty slot only needs a zero first word.
      lookupA[writePos] = 0;
      writePos += 4;
    }

    index = (trackPos + 7);
    if (wrapped && index < dataBase) {
      index += 131376;
    }
    if ((objectType = trackData[index - dataBase] & '\uffff') != 0) {
      index = (trackPos + 8);
      if (wrapped && index < dataBase) {
        index += 131376;
      }

      int side = trackData[index - dataBase];
      int objectX = baseX + (side * cosValue >> 16);
      int objectZ = baseZ - (side * cosCache >> 16);
      int objectY = computeEdgeSpan(objectX, objectZ, trackPos);
      lookupA[writePos++] = 1207959552 | objectType;
      lookupA[writePos++] = objectX;
      lookupA[writePos++] = objectY;
      lookupA[writePos++] = objectZ;
    } else {
      lookupA[writePos] = 0;
      writePos += 4;
    }

    // Псевдослучайный разброс объектов по сторонам дороги
    int spread = (segment & 1023) * (segment & 1023) * 1761;
    if (spread < 0) {
      spread = -spread;
    }

    spread %= 6000;
    if (segment % 1 == 0 && !curveTypeOne) {
      int side = -2700 - spread;
      int objectX = baseX + (side * cosValue >> 16);
      int objectZ = baseZ - (side * cosCache >> 16);
      lookupA[writePos++] = 1207959553;
      lookupA[writePos++] = objectX;
      lookupA[writePos++] = computeEdgeSpan(objectX, objectZ, trackPos);
      lookupA[writePos++] = objectZ;
    } else {
      lookupA[writePos] = 0;
      writePos += 4;
    }

    if (segment % 1 == 0 && !inCurveZone) {
      int side = 2700 + spread;
      int objectX = baseX + (side * cosValue >> 16);
      int objectZ = baseZ - (side * cosCache >> 16);
      lookupA[writePos++] = 1207959553;
      lookupA[writePos++] = objectX;
      lookupA[writePos++] = computeEdgeSpan(objectX, objectZ, trackPos);
      lookupA[writePos++] = objectZ;
    } else {
      lookupA[writePos] = 0;
      writePos += 4;
    }

    spread = (segment & 1023) * (segment & 1023) * 1343;
    if (spread < 0) {
      spread = -spread;
    }

    spread %= 6000;
    // Flag 4096 adds type-8 scenery on the negative side when segment % 3 == 1. Flag 8192 adds it
    // on the positive side when segment % 3 == 0.
    if ((segmentFlags & 4096) != 0 && segment % 3 == 1) {
      int side = -2700 - spread;
      int objectX = baseX + (side * cosValue >> 16);
      int objectZ = baseZ - (side * cosCache >> 16);
      lookupA[writePos++] = 1207959560;
      lookupA[writePos++] = objectX;
      lookupA[writePos++] = computeEdgeSpan(objectX, objectZ, trackPos);
      lookupA[writePos++] = objectZ;
    } else {
      lookupA[writePos] = 0;
      writePos += 4;
    }

    if ((segmentFlags & 8192) != 0 && segment % 3 == 0) {
      int side = 2700 + spread;
      int objectX = baseX + (side * cosValue >> 16);
      int objectZ = baseZ - (side * cosCache >> 16);
      lookupA[writePos++] = 1207959560;
      lookupA[writePos++] = objectX;
      lookupA[writePos++] = computeEdgeSpan(objectX, objectZ, trackPos);
      lookupA[writePos++] = objectZ;
    } else {
      lookupA[writePos] = 0;
      writePos += 4;
    }

    // The last two slots are always empty, filling the segment to 84 ints.
    lookupA[writePos++] = 0;
    lookupA[writePos++] = 0;
    lookupA[writePos++] = 0;
    lookupA[writePos++] = 0;
    lookupA[writePos++] = 0;
    lookupA[writePos++] = 0;
    lookupA[writePos++] = 0;
    lookupA[writePos++] = 0;
    return;
  }
  
  /**
   * Any request that doesn't throw ends the MIDlet, whatever platformRequest returns. If it
   * throws, the MIDlet keeps running.
   */
  private void openUrl(String url) {
    try {
      ((MIDlet) midlet).platformRequest(url);
      ((MIDlet) midlet).notifyDestroyed();
    } catch (Exception e) {
    }
  }
}
