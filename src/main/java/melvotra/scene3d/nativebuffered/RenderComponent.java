/*
 * Hosts a native render surface in an AWT Canvas. Draw requests pass through an ARenderCounter
 * that calls forceRender. forceRender stores the viewport in the Painter and runs it on the event
 * thread. There it flushes pending native updates, creates native resources on first use, and
 * renders the helper RenderWindow between lock and unlock. Resources are created at most once
 * between addNotify and removeNotify, and removeNotify frees them.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Canvas;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.concurrent.Callable;

import melvotra.io.nativexfer.Native;

public class RenderComponent extends Canvas implements IConcreteRenderSurface
{
    /**
     * Set once creation has been tried, whether or not it succeeded; d_resourcesValid keeps the
     * outcome.
     */
    private boolean d_nativeSurfaceCreated = false;
    /**
     * True only while the canvas has a peer and no paint is in progress.
     */
    private boolean d_canRender = false;
    private boolean d_resourcesValid = false;

    private final RenderWindow d_helperSurface;
    private final Painter d_painter;
    /**
     * Pause and resume bookkeeping is delegated to the counter, and its full viewport always
     * covers the whole canvas.
     */
    private final ARenderCounter d_renderCounter = new ARenderCounter()
    {
        @Override
        protected void forceRender(Viewport vp)
        {
            RenderComponent.this.forceRender(vp);
        }

        @Override
        protected Viewport getFullVP()
        {
            return new Viewport(0, 0, RenderComponent.this.getWidth(), RenderComponent.this.getHeight());
        }
    };

    private native void lock(int key);
    private native void unlock(int key);

    private native boolean initResources(int key, int sharingKey);
    private native void freeResources(int key);

    private void lock()
    {
        // Each native call is passed through Native.invokeAndWait rather than called directly, and
        // the caller waits for it to finish.
        Native.invokeAndWait(new Runnable()
        {
            public void run()
            {
                lock(getKey());
            }
        });
    }

    private void unlock()
    {
        Native.invokeAndWait(new Runnable()
        {
            public void run()
            {
                unlock(getKey());
            }
        });
    }

    private void freeResources()
    {
        Native.invokeAndWait(new Runnable()
        {
            public void run()
            {
                freeResources(getKey());
            }
        });
    }

    private boolean initResources(final IRenderSurface sharing)
    {
        return Native.invokeAndWait(new Callable<Boolean>()
        {
            public Boolean call()
            {
                // A key of 0 stands for no sharing surface.
                final int sharingKey = (sharing == null) ? 0 : sharing.getKey();

                return initResources(getKey(), sharingKey);
            }
        });
    }

    public RenderComponent()
    {
        this(null);
    }

    public RenderComponent(IRenderSurface sharing)
    {
        d_helperSurface = new RenderWindow(sharing);
        d_painter = new Painter();

        // A zero minimum size lets layouts shrink the canvas completely.
        setMinimumSize(new Dimension(0, 0));
    }

    public boolean isInitialized()
    {
        return d_nativeSurfaceCreated;
    }

    public void setSharingSurface(IRenderSurface sharing)
    {
        // Sharing can only be changed before the native surface exists.
        assert !d_nativeSurfaceCreated;

        d_helperSurface.setSharingSurface(sharing);
    }

    public Cursor getCursor()
    {
        Container parent = getParent();

        if (parent != null)
        {
            Cursor pCursor = parent.getCursor();

            // A wait cursor on the parent overrides this canvas's own cursor.
            if (pCursor.equals(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)))
                return pCursor;
        }

        return super.getCursor();
    }

    public boolean initResources()
    {
        if (!d_nativeSurfaceCreated)
        {
            IRenderSurface sharing = d_helperSurface.getSharingSurface();

            // When the sharing partner is a RenderComponent that has not been created yet, this
            // one is created alone and the partner is pointed back at it. For example, if A shares
            // B and A paints first, B is set to share A and A is created alone. Later, B is
            // created sharing A.
            if (sharing instanceof RenderComponent)
            {
                RenderComponent rc = (RenderComponent) sharing;

                if (!rc.isInitialized())
                {
                    rc.setSharingSurface(this);

                    sharing = null;
                }
            }

            d_resourcesValid = initResources(sharing);
            // Marked as created even when creation fails, so a failure is not retried until
            // removeNotify resets the flags.
            d_nativeSurfaceCreated = true;
        }

        return d_resourcesValid;
    }

    public float getZValue(int x, int y)
    {
        return d_helperSurface.getZValue(x, y);
    }

    public void setSize(int width, int height)
    {
        super.setSize(width, height);

        // The helper surface is kept at the canvas size.
        d_helperSurface.setSize(width, height);
    }

    public void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);

        // Same as setSize, since bounds changes bypass setSize.
        d_helperSurface.setSize(width, height);
    }

    public void setRootPanel(RenderPanel panel)
    {
        d_helperSurface.setRootPanel(panel);
    }

    public RenderPanel getRootPanel()
    {
        return d_helperSurface.getRootPanel();
    }

    public void updateLayout()
    {
        d_helperSurface.updateLayout();
    }

    public void addNotify()
    {
        super.addNotify();

        d_canRender = true;
        setVisible(false);
        setVisible(true);
    }

    public void removeNotify()
    {
        d_canRender = false;
        Native.manager.flush(); //Get remaining layer information out before shared resources die.
        freeResources();

        // Reset so that the next addNotify and paint recreate the native resources.
        d_nativeSurfaceCreated = false;
        d_resourcesValid = false;

        super.removeNotify();
    }

    public void redraw()
    {
        render();
    }

    public void update(Graphics g)
    {
        // Calls paint directly instead of letting Canvas.update clear the background first.
        paint(g);
    }

    public void repaint()
    {
        super.repaint();
    }

    public void paint(Graphics g)
    {
        render(new Viewport(0, 0, getWidth(), getHeight()));
    }

    protected synchronized void forceRender(Viewport vp)
    {
        d_painter.d_clippingVP = vp;

        // On the event thread the paint runs at once. Elsewhere it is queued, and runs with
        // whatever viewport was stored last.
        if (EventQueue.isDispatchThread())
        {
            d_painter.run();
        }
        else
        {
            try
            {
                EventQueue.invokeLater(d_painter);
            }
            catch (Exception e)
            {
                System.err.println("Render thread interrupted.");
            }
        }
    }

    public Integer getKey()
    {
        return d_helperSurface.getKey();
    }

    private final Viewport rectToVp(Rectangle rect)
    {
        if (rect == null)
        {
            return new Viewport(0, 0, getWidth(), getHeight());
        }
        else
        {
            // Flips the y axis from top-down to bottom-up: with a height of 100 and a rect at y=10
            // with height 20, the y becomes 100 - 30 - 1 = 69.
            return new Viewport(
                    rect.x,
                    getHeight() - (rect.y + rect.height) - 1,
                    rect.width,
                    rect.height
            );
        }
    }

    public void pauseRender()
    {
        d_renderCounter.pauseRender();
    }

    public void render()
    {
        d_renderCounter.render();
    }

    public void render(Viewport vp)
    {
        d_renderCounter.render(vp);
    }

    public void resumeRender()
    {
        d_renderCounter.resumeRender();
    }

    public void resumeRender(boolean autoRender)
    {
        d_renderCounter.resumeRender(autoRender);
    }

    private class Painter implements Runnable
    {
        private volatile Viewport d_clippingVP;

        public void run()
        {
            if (d_canRender)
            {
                // Cleared during the paint, so a nested render request that arrives meanwhile is
                // ignored.
                d_canRender = false;

                // Pending mirrored data is sent before rendering, so the frame uses current state.
                Native.manager.flush();

                // Lazily creates native resources on the first paint; the result is not checked
                // here.
                initResources();

                d_helperSurface.getFPSTimer().start();

                // The render is bracketed by the native lock, and the FPS timer measures it
                // including the lock wait.
                lock();
                d_helperSurface.render(d_clippingVP);
                unlock();

                d_helperSurface.getFPSTimer().stop();

                d_canRender = true;
            }
        }
    }
}
