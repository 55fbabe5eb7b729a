// Stand-in for the JPA model's icons: blank images of the IDE's icon size.
package com.intellij.jpa.jpb.model

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

object JpaIcons {
  @JvmField
  val DiffLiquibaseChangelog: Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
}
