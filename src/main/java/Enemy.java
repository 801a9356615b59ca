import javax.microedition.lcdui.Graphics;

/**
 * An enemy from a row of the enemy tables. Binary fields: 0 HP, 1 ticks between volleys, 2 the
 * chance in percent that it leaves a pick-up. Text cells: 0 the bullets it fires in turn, 1 how
 * many volleys of each, 2 the paths it takes in turn after its first (-1: it has left the screen
 * and is removed), 3 the ticks it waits before each of them, 4 its sprites alive, exploding and
 * of its pick-up, 5 their image file.
 *
 * A path starts at its start point and runs through its ends, x and y pairs, each at its own
 * speed. Path fields: 0 whether the enemy fires on it, 1 the ticks it waits at each end.
 */
public class Enemy
{

	public int x;

	public int y;

	public int pathId;

	public int delay;

	public boolean boss;

	public boolean removed;

	public boolean exploding;

	public boolean visible;

	AnimatedSprite sprite;

	private int row;

	private int hp;

	private int path = -1;

	private int point;

	private int wait;

	private int move;

	private int fireTimer;

	private int bullet;

	private int volleys;

	public Enemy(int row)
	{
		this.row = row;
		hp = GameCanvas.enemyValue(row, 0);
		sprite = new AnimatedSprite(GameCanvas.loadSpriteCached(GameCanvas.enemySpriteNames[row][0], GameCanvas.enemyString(row, 5)));
	}

	/**
	 * A killed enemy explodes, maybe leaving a pick-up in GameCanvas.effects.
	 */
	public void hurt(int damage)
	{
		hp -= damage;
		if(hp <= 0)
		{
			exploding = true;
			sprite = new AnimatedSprite(GameCanvas.loadSpriteCached(GameCanvas.enemySpriteNames[row][1], GameCanvas.enemyString(row, 5)));
			if(GameCanvas.random.nextInt(100) < GameCanvas.enemyValue(row, 2))
			{
				GameCanvas.effects.addElement(new Effect(x, y, GameCanvas.enemySpriteNames[row][2], GameCanvas.enemyString(row, 5)));
			}
		}
	}

	/**
	 * Waits out delay, then follows its paths and fires; an exploding enemy is removed when its
	 * explosion has run through.
	 */
	public void update()
	{
		if(delay > 0)
		{
			--delay;
			return;
		}
		if(exploding)
		{
			removed = sprite.update();
			return;
		}
		if(path < 0)
		{
			startPath(pathId);
		}
		if(wait > 0)
		{
			--wait;
		}
		else
		{
			int targetX = GameCanvas.pathEnds[path][point << 1];
			int targetY = GameCanvas.pathEnds[path][(point << 1) + 1];
			int speed = GameCanvas.pathSpeeds[path][point];
			int distance = Math.abs(targetX - x) + Math.abs(targetY - y);
			if(distance > speed)
			{
				x += (targetX - x) * speed / distance;
				y += (targetY - y) * speed / distance;
			}
			else
			{
				x = targetX;
				y = targetY;
				wait = GameCanvas.pathValue(path, 1);
				if(++point << 1 >= GameCanvas.pathEnds[path].length)
				{
					int next = GameCanvas.enemyMoveIds[row][move];
					wait = GameCanvas.enemyMoveParams[row][move];
					move = (move + 1) % GameCanvas.enemyMoveIds[row].length;
					if(next < 0)
					{
						removed = true;
						return;
					}
					startPath(next);
				}
			}
		}
		visible = x >= 0 && x <= 240 && y >= 0 && y <= 320;
		sprite.update();
		if(visible && GameCanvas.pathValue(path, 0) != 0 && ++fireTimer >= GameCanvas.enemyValue(row, 1))
		{
			fireTimer = 0;
			GameCanvas.spawnShots(GameCanvas.enemyBulletIds[row][bullet], x, y);
			if(++volleys >= GameCanvas.enemyBulletCounts[row][bullet])
			{
				volleys = 0;
				bullet = (bullet + 1) % GameCanvas.enemyBulletIds[row].length;
			}
		}
	}

	private void startPath(int id)
	{
		path = id;
		point = 0;
		x = GameCanvas.pathStarts[id][0];
		y = GameCanvas.pathStarts[id][1];
	}

	public void draw(Graphics graphics)
	{
		if(path >= 0)
		{
			sprite.draw(graphics, x, y);
		}
	}

	public boolean hitsPlayer(Player player)
	{
		return visible && sprite.overlaps(x, y, player.getSprite(), player.x - GameCanvas.stage.scrollX, player.y);
	}

}
