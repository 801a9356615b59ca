import javax.microedition.lcdui.Graphics;

/**
 * The player's ship, from a row of the role tables. Binary fields: 0 HP, 1 speed in pixels a tick,
 * 2 lives, 3 maxPower, 4 ticks of invincibility after a hit. Text cells: 0 the sprite (its .sprite
 * and .png name), 1 the weapons as bullet ids: power p fires the first p + 1 of them.
 */
public class Player
{

	/**
	 * Set by the bomb key; the bomb lasts BOMB_TIME ticks.
	 */
	public static boolean bombActive;

	private static final int BOMB_TIME = 40;

	private static int bombTime;

	public int x;

	public int y;

	public int maxPower;

	public boolean dead;

	private int row;

	private int hp;

	private int speed;

	private int lives;

	private int power;

	private int invincibleTime;

	private int direction = 4;

	private int[] weapons;

	private AnimatedSprite sprite;

	public Player(int row)
	{
		this.row = row;
		hp = GameCanvas.roleValue(row, 0);
		speed = GameCanvas.roleValue(row, 1);
		lives = GameCanvas.roleValue(row, 2);
		maxPower = GameCanvas.roleValue(row, 3);
		String[] parts = GameCanvas.splitString(GameCanvas.roleString(row, 1), ',');
		weapons = new int[parts.length];
		for(int index = 0; index < parts.length; ++index)
		{
			weapons[index] = Integer.parseInt(parts[index]);
		}
		sprite = new AnimatedSprite(GameCanvas.loadSpriteCached(GameCanvas.roleString(row, 0), GameCanvas.roleString(row, 0)));
	}

	public int getWeaponCount()
	{
		return power + 1;
	}

	public int getWeapon(int index)
	{
		return weapons[index];
	}

	public int getHp()
	{
		return hp;
	}

	public int getPower()
	{
		return power;
	}

	/**
	 * Power picks the weapons, so the weapon timers are rebuilt; the power is also kept in
	 * GameCanvas.savedPower for the next stage.
	 */
	public void setPower(int power)
	{
		this.power = power;
		GameCanvas.savedPower = power;
		GameCanvas.initWeapons();
	}

	public void addPower(int amount)
	{
		setPower(power + amount);
	}

	public int getLives()
	{
		return lives;
	}

	public int getInvincibleTime()
	{
		return invincibleTime;
	}

	/**
	 * Every hit starts a spell of invincibility. Losing all HP costs a life and refills HP; losing
	 * the last life leaves the player dead at 0 HP.
	 */
	public void hurt(int damage)
	{
		hp -= damage;
		invincibleTime = GameCanvas.roleValue(row, 4);
		if(hp <= 0)
		{
			if(--lives <= 0)
			{
				hp = 0;
				dead = true;
			}
			else
			{
				hp = GameCanvas.roleValue(row, 0);
			}
		}
	}

	/**
	 * Moves one step the way direction points (0 down, 1 left, 2 up, 3 right, 4 stop), kept on the
	 * screen by the sprite's bounds.
	 */
	public void update()
	{
		switch(direction)
		{
			case 0:
				y += speed;
				break;
			case 1:
				x -= speed;
				break;
			case 2:
				y -= speed;
				break;
			case 3:
				x += speed;
				break;
		}
		x = Math.max(GameCanvas.stage.scrollX - sprite.getLeft(), Math.min(GameCanvas.stage.scrollX + 240 - sprite.getRight(), x));
		y = Math.max(-sprite.getTop(), Math.min(320 - sprite.getBottom(), y));
		if(invincibleTime > 0)
		{
			--invincibleTime;
		}
		if(bombActive)
		{
			if(++bombTime >= BOMB_TIME)
			{
				bombActive = false;
				bombTime = 0;
			}
		}
		sprite.update();
	}

	public void draw(Graphics graphics)
	{
		sprite.draw(graphics, x - GameCanvas.stage.scrollX, y);
	}

	public void setDirection(int direction)
	{
		this.direction = direction;
	}

	public int getDirection()
	{
		return direction;
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public AnimatedSprite getSprite()
	{
		return sprite;
	}

}
