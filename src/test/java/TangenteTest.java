/*
 * Tests the Tangente watch applet in two ways: startMain runs the program's main and takes the
 * applet from the newest window, while initWithStub joins a fresh applet to Tangente.PageStub and
 * calls init without a window. Both helpers record the applet in applets, so tearDown can stop
 * each one and dispose every frame after every test. paint renders into an off-screen image whose
 * pixels the colour and hand tests read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Test;

// Needs a display, as the program does: run under xvfb-run.
public class TangenteTest
{
  List<Tangente> applets = new ArrayList<Tangente> ();

  @After
  public void tearDown ()
  {
    for (Tangente applet : applets)
      applet.stop ();
    // Every frame is disposed, not just the newest, so tests that call startMain twice also leave
    // no window open.
    for (Frame frame : Frame.getFrames ())
      frame.dispose ();
  }

  // Starts the program as its user does and returns the applet in the window that main opened.
  Tangente startMain (String... args)
  {
    Tangente.main (args);
    Frame[] frames = Frame.getFrames ();
    // The newest window is taken to be the last frame that getFrames returns, and the cast fails
    // if that frame is not a JFrame.
    JFrame frame = (JFrame) frames[frames.length - 1];
    Tangente applet = (Tangente) frame.getContentPane ().getComponent (0);
    applets.add (applet);
    return applet;
  }

  // Joins the applet to the program's stub as main does, without a window.
  Tangente initWithStub (String... args)
  {
    Tangente applet = new Tangente ();
    applet.setStub (new Tangente.PageStub (args));
    applet.init ();
    applets.add (applet);
    return applet;
  }

  BufferedImage paint (Tangente applet)
  {
    // The image is the applet's own w by h, so pixel coordinates match the ones paint draws at.
    BufferedImage image = new BufferedImage (applet.w, applet.h, BufferedImage.TYPE_INT_RGB);
    applet.paint (image.getGraphics ());
    return image;
  }

  // The pixel r pixels from (x, y), at the given angle clockwise from 12, must be dark.
  void assertDark (BufferedImage image, int x, int y, double r, double degrees)
  {
    // Clockwise from 12 with y growing downward gives x + r·sin and y − r·cos; for example, 90
    // degrees at r 40 from (145, 183) reads pixel (185, 183).
    double angle = Math.toRadians (degrees);
    Color c = new Color (image.getRGB ((int) Math.floor (x + r * Math.sin (angle)),
                                       (int) Math.floor (y - r * Math.cos (angle))));
    assertTrue ("no hand at " + degrees + " degrees: " + c,
                c.getRed () < 128 && c.getGreen () < 128 && c.getBlue () < 128);
  }

  @Test
  public void mainOpensTheWatchAtTheBackgroundSizeAndRunsTheClock () throws Exception
  {
    Tangente applet = startMain ();
    assertTrue (applet.isShowing ());
    assertEquals (new Dimension (310, 360), applet.getSize ());
    Thread.sleep (300);
    // Second and millisecond are folded into one number, so a change in either one shows that the
    // clock redrew between the two samples.
    int drawn = applet.drawnSecond * 1000 + applet.drawnMillisecond;
    Thread.sleep (500);
    assertNotEquals (drawn, applet.drawnSecond * 1000 + applet.drawnMillisecond);
  }

  @Test
  public void argumentsStandForTheParamTagsAndAMalformedNumberKeepsTheDefaults ()
  {
    Tangente applet = startMain ("BGColor=#ffcc00", "handScale=80");
    assertEquals (new Color (0xffcc00), applet.BGColor);
    assertEquals (80f, applet.handScale, 0);
    // centerX=abc cannot be parsed, so the test expects 145 and a running clock, as if no argument
    // had been given.
    applet = startMain ("centerX=abc");
    assertEquals (145, applet.centerX);
    assertTrue (applet.running);
  }

  @Test
  public void aMissingPictureIsShownAndTheClockIsNotStarted ()
  {
    Tangente applet = startMain ("BGImage=nothere.png");
    assertEquals ("Image 'nothere.png' not found.", applet.loadLabel.getText ());
    assertTrue (applet.loadLabel.isShowing ());
    assertFalse (applet.running);
  }

  @Test
  public void setBGColorChangesTheFaceAtTheNextPaintAndIgnoresAMalformedColour ()
  {
    Tangente applet = initWithStub ();
    applet.setBGColor ("#336699");
    // Masking drops the alpha byte that getRGB returns, leaving 0x336699 to compare.
    assertEquals (0x336699, paint (applet).getRGB (0, 0) & 0xffffff);
    applet.setBGColor ("nope");
    assertEquals (0x336699, paint (applet).getRGB (0, 0) & 0xffffff);
  }

  @Test
  public void eachHandPointsWhereItsAngleAndCentrePutIt ()
  {
    Tangente applet = initWithStub ();
    applet.hour = 8;
    applet.minute = 10;
    applet.second = 40;
    applet.millisecond = 0;
    BufferedImage image = paint (applet);
    // Hour hand: (8 + 10/60 + 40/3600) × 30 ≈ 245.33 degrees; the minute hand then lies at 10.67 ×
    // 6 = 64 degrees.
    assertDark (image, 145, 183, 40, (8 + 10 / 60.0 + 40 / 3600.0) * 30);
    assertDark (image, 145, 183, 90, (10 + 40 / 60.0) * 6);
    // The second hand turns about its own centre, 49 pixels below the main one, at 40 × 6 = 240
    // degrees.
    assertDark (image, 145, 232, 20, 40 * 6);
  }

  @Test
  public void theClockRunsAgainAfterStopAndStart () throws Exception
  {
    Tangente applet = initWithStub ();
    applet.start ();
    applet.stop ();
    Thread.sleep (300);
    Date stopped = applet.date;
    applet.start ();
    Thread.sleep (500);
    // assertNotSame compares identity, so the test passes only once the restarted clock has stored
    // a new Date object.
    assertNotSame (stopped, applet.date);
  }
}
