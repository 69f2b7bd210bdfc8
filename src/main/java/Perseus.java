import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Perseus extends MIDlet{
	Display display;
	MainGameCanvas mainCanvas;
	boolean started;

	public Perseus() {
		display=Display.getDisplay(this);
		// Created once here because the platform calls startApp again after every pause.
		mainCanvas=new MainGameCanvas(this);
	}
	protected void destroyApp(boolean unconditional) {
	}
	protected void pauseApp() {
	}

	protected void startApp() {
		// only show the canvas on the first start, not when resuming
		if(!started){
			started=true;			
			display.setCurrent(mainCanvas);
		}
	}
}
