import javax.microedition.lcdui.Graphics;

/**
 * A bullet from a row of the bullet tables. Binary fields: 0 speed, 1 damage, 2 kind (0 straight,
 * 1 homing, 2 aimed at the player), 3 angle in degrees (90 down, 270 up), 5 count, 6 spacing in
 * degrees, 7 interval in ticks. Text cells: 0 the image file, 1 the sprites in flight and at the hit.
 */
public class Shot
{

	public int x;

	public int y;

	public int speed;

	public int speedX;

	public int speedY;

	public int angle;

	public int damage;

	/**
	 * One-based place in GameCanvas.enemies of the enemy a homing shot follows; 0 for none.
	 */
	public int targetIndex;

	public boolean removed;

	public boolean exploding;

	private int id;

	private AnimatedSprite sprite;

	private AnimatedSprite hit;

	public Shot(int id, boolean playerShot)
	{
		this.id = id;
		speed = GameCanvas.bulletValue(id, 0);
		damage = GameCanvas.bulletValue(id, 1);
		setAngle(GameCanvas.bulletValue(id, 3));
		sprite = new AnimatedSprite(GameCanvas.loadSpriteCached(GameCanvas.bulletTokens[id][0], GameCanvas.bulletString(id, 0)));
		// a player's homing shot follows the first enemy alive on the screen
		for(int index = 0; playerShot && GameCanvas.bulletValue(id, 2) == 1 && targetIndex == 0 && index < GameCanvas.enemies.size(); ++index)
		{
			Enemy enemy = (Enemy)GameCanvas.enemies.elementAt(index);
			if(enemy.visible && !enemy.exploding)
			{
				targetIndex = index + 1;
			}
		}
	}

	public void setAngle(int angle)
	{
		this.angle = angle;
		speedX = (int)(speed * Math.cos(Math.toRadians(angle)));
		speedY = (int)(speed * Math.sin(Math.toRadians(angle)));
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * An exploding shot shows its hit once through, then is removed; a live one flies on, turning
	 * towards its target, and is removed off the screen.
	 */
	public void update()
	{
		if(exploding)
		{
			if(hit == null)
			{
				hit = new AnimatedSprite(GameCanvas.loadSpriteCached(GameCanvas.bulletTokens[id][1], GameCanvas.bulletString(id, 0)));
			}
			else if(hit.update())
			{
				removed = true;
			}
			return;
		}
		if(targetIndex > 0)
		{
			Enemy enemy = (Enemy)GameCanvas.enemies.elementAt(targetIndex - 1);
			int distance = Math.abs(enemy.x - x) + Math.abs(enemy.y - y);
			if(distance != 0)
			{
				speedX = (enemy.x - x) * speed / distance;
				speedY = (enemy.y - y) * speed / distance;
			}
		}
		x += speedX;
		y += speedY;
		sprite.update();
		if(x < -20 || x > 260 || y < -20 || y > 340)
		{
			removed = true;
		}
	}

	public void draw(Graphics graphics)
	{
		(hit == null ? sprite : hit).draw(graphics, x, y);
	}

	public boolean hitsEnemy(Enemy enemy)
	{
		return sprite.overlaps(x, y, enemy.sprite, enemy.x, enemy.y);
	}

	public boolean hitsPlayer(Player player)
	{
		return sprite.overlaps(x, y, player.getSprite(), player.x - GameCanvas.stage.scrollX, player.y);
	}

}
