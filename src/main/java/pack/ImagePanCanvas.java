package pack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImagePanCanvas extends Canvas {

   /**
    * Šířka canvasu.
    */
   private int canvasWidth;
   
   /**
    * Výška canvasu.
    */
   private int canvasHeight;
   
   /**
    * Šířka zobrazovaného obrázku.
    */
   private int imageWidth;
   
   /**
    * Výška zobrazovaného obrázku.
    */
   private int imageHeight;
   
   /**
    * Posun x osy obrázku.
    */
   private int offsetX;
   
   /**
    * Posun y osy obrázku.
    */
   private int offsetY;
   
   /**
    * X souřadnice naposledy volaného dotyku.
    */
   private int lastX;
   
   /**
    * Y souřadnice naposledy volaného dotyku.
    */
   private int lastY;

   private KeyRepeater scroller;
   /**
    * Zobrazovaný obrázek.
    */
   private Image image;
   
   /**
    * Buffer pro optimalizaci vykreslování.
    */
   private Image buffer;
   private Graphics bufferGraphics;
   
   /**
    * Java Runnable zodpovědný za vyvolávání posunu v Canvasu při opakovaném stlačení klávesy.
    */
   private final class KeyRepeater extends Thread {
      private volatile boolean stopped;
      private int pressedAction;
      public final ImagePanCanvas owner;

      {
         owner = ImagePanCanvas.this;
      }
      
      /**
       * Vytvoří instanci.
       */
      public KeyRepeater() {
         stopped = false;
      }
   
      /**
       * Volá se při stisknutí klávesy.
       */
      public synchronized void press(int keyCode) {
         // Only the game action is kept, so holding two keys keeps just the later one.
         pressedAction = owner.getGameAction(keyCode);
      }
      
      /**
       * Volá se při uvolnění klávesy.
       */
      public synchronized void release(int keyCode) {
         // The held action is cleared only when the released key maps to that same action.
         // Releasing some other key does not stop the scroll.
         if (owner.getGameAction(keyCode) == pressedAction) {
            pressedAction = 0;
         }
      }
      
      /* (non-Javadoc)
       * @see java.lang.Runnable#run()
       */
      public void run() {
            while (!stopped) {
               // Yields while no key is held. The loop also exits when the thread is stopped.
               while (pressedAction == 0 && !stopped) {
                  yield();
               }
               synchronized (this) {
                  try {
                     sleep(10);
                  } catch (InterruptedException e) {

                  }
               }
               dispatchScroll(owner, pressedAction);
            }

   
      }
   }
   
   /**
    * Vytvoří instanci.
    */
   public ImagePanCanvas(Image image) {
      // The canvas size is read once here, so the buffer and the pan limits keep this size even if
      // the canvas is later resized.
      this.canvasWidth = getWidth();
      this.canvasHeight = getHeight();
      this.lastX = this.lastY = 0;
      this.scroller = new KeyRepeater();
      try {
         this.image = image;
      } catch (Exception e) {
         this.image = null;
      }
      this.imageWidth = this.image.getWidth();
      this.imageHeight = this.image.getHeight();
      // Centres the image. Example: canvas 240, image 400 gives offsetX = -80, halfway between the
      // limits 0 and -160.
      this.offsetX = (this.canvasWidth - this.imageWidth) / 2;
      this.offsetY = (this.canvasHeight - this.imageHeight) / 2;
      this.buffer = Image.createImage(this.canvasWidth, this.canvasHeight);
      this.bufferGraphics = this.buffer.getGraphics();
      // The buffer is filled black only once, here. Paint draws the image over it and never clears
      // it.
      this.bufferGraphics.setColor(0, 0, 0);
      this.bufferGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
      // The repeater thread starts with the canvas and exists even on devices that deliver repeat
      // events, where it stays idle. It stops when the canvas is hidden, and a new one starts when
      // the canvas is shown again.
      scroller = new KeyRepeater();
      scroller.start();
   }

   protected final void showNotify() {
      if (scroller.stopped) {
         scroller = new KeyRepeater();
         scroller.start();
      }
   }

   protected final void hideNotify() {
      scroller.stopped = true;
   }

   /** 
    * Vykreslí nejprve cely obrázek do bufferu a ten pak vykreslí na plochu telefonu.
    * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
    */
   public final void paint(final Graphics grafix) {
      this.bufferGraphics.drawImage(this.image, this.offsetX, this.offsetY, Graphics.LEFT | Graphics.TOP);
      grafix.drawImage(this.buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
      grafix.setColor(255,255,255);
      grafix.drawString(this.offsetX+" "+this.offsetY, 0, 0, Graphics.LEFT|Graphics.TOP);

   }
   
   /* (non-Javadoc)
    * @see javax.microedition.lcdui.Canvas#keyRepeated(int)
    */
   /**
    * Zpracuje stlačení klávesy (hasRepeatEvents může nebýt podporovano).
    */
   public final void keyRepeated(int keyCode) {
      // Acts only when the platform reports repeats. Otherwise the repeater thread produces them.
      if (hasRepeatEvents()) {
         this.scroll(getGameAction(keyCode));
      }
   }
   
   /* (non-Javadoc)
    * @see javax.microedition.lcdui.Canvas#keyPressed(int)
    */
   /**
    * Zpracuje stlačení klávesy.
    */
   public final void keyPressed(int keyCode) {
      if (!hasRepeatEvents()) {
         this.scroller.press(keyCode);
      }
      // The first step is taken right away in both modes, so a single tap moves the image one
      // pixel.
      this.scroll(getGameAction(keyCode));
   }
  
   /**
    * Zpracuje uvolnění stlačené klávesy.
    */
   public final void keyReleased(int keyCode) {
      if (!hasRepeatEvents()) {
         this.scroller.release(keyCode);
      }
   }
   
   /**
    * Podle parametru posune o malý offset celý obrázek.
    */
   private void scroll(final int action) {
      switch (action) {
          case LEFT  :
              // The offset stays between canvasWidth - imageWidth and 0. LEFT raises the offset,
              // which moves the image right and shows more of its left edge.
              if (this.offsetX < 0) {
                  ++this.offsetX;
              }
              break;
          case RIGHT :
              if (this.offsetX > (this.canvasWidth - this.imageWidth)) {
                  --this.offsetX;
              }
              break;
          case UP    :
              if (this.offsetY < 0) {
                  ++this.offsetY;
              }
              break;
          case DOWN  :
              if (this.offsetY > (this.canvasHeight - this.imageHeight)) {
                  --this.offsetY;
              }
              break;
      }
      this.repaint();
   }
    
   /**
    * Zpracuje volání dotyku display.
    * @see javax.microedition.lcdui.Canvas#pointerPressed(int, int)
    */
   public final void pointerPressed(final int x, final int y) {
      if (hasPointerEvents()) {
         // Records where the drag starts, so the first drag event measures its distance from here.
         this.lastX = x;
         this.lastY = y;
      }
   }
   
   /**
    * Zpracuje posouvání dotykem přes display.
    * @see javax.microedition.lcdui.Canvas#pointerDragged(int, int)
    */
   public final void pointerDragged(final int x, final int y) {
      if (hasPointerMotionEvents()) {
         // The image follows the finger. Example: lastX 100 and x 90 give dx = -10, which moves
         // offsetX from -80 to -90.
         final int dy = y - this.lastY;
         final int dx = x - this.lastX;
         this.offsetY += dy;
         this.offsetX += dx;
         this.lastX = x;
         this.lastY = y;
         // Clamps to the same range as key scrolling, so a drag can never pull the image edge
         // inside the canvas when the image is the larger one; a smaller one stays centred, as the
         // keys keep it.
         if (this.imageHeight <= this.canvasHeight) {
            this.offsetY = (this.canvasHeight - this.imageHeight) / 2;
         } else if (this.offsetY > 0) {
            this.offsetY = 0;
         } else if (this.offsetY < (this.canvasHeight - this.imageHeight)) {
            this.offsetY = this.canvasHeight - this.imageHeight;
         }
         if (this.imageWidth <= this.canvasWidth) {
            this.offsetX = (this.canvasWidth - this.imageWidth) / 2;
         } else if (this.offsetX > 0) {
            this.offsetX = 0;
         } else if (this.offsetX < (this.canvasWidth - this.imageWidth)) {
            this.offsetX = this.canvasWidth - this.imageWidth;
         }
         this.repaint();
      }
   }
   /**
    * Delegát pro KeyRepeater.
    */
   public static void dispatchScroll(final ImagePanCanvas canvas, final int action) {
      canvas.scroll(action);
   }
}
