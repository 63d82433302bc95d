import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameApp runs as its active view. The loading screen calls prepare(step) once a
 * frame for steps 1..n, then enter(); after that update and paint run once a frame, and dispose
 * frees the scene's resources when GameApp leaves it.
 */
public interface Scene {

    /**
     * Steps start at 1 and come in order; a scene skips the steps it has nothing for.
     */
    void prepare(int step);

    void enter();

    void update(int ms);

    void paint(Graphics g);

    void dispose();
}
