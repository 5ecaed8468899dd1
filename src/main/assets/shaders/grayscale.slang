#version 450

// Built-in example: mixes each texel with its luma by GRAYSCALE_AMOUNT.

layout(push_constant) uniform Push
{
	vec4 SourceSize;
	float GRAYSCALE_AMOUNT;
} params;

#pragma parameter GRAYSCALE_AMOUNT "Grey amount" 1.0 0.0 1.0 0.05

layout(std140, set = 0, binding = 0) uniform UBO
{
	mat4 MVP;
} global;

#pragma stage vertex
layout(location = 0) in vec4 Position;
layout(location = 1) in vec2 TexCoord;
layout(location = 0) out vec2 vTexCoord;

void main()
{
	gl_Position = global.MVP * Position;
	vTexCoord = TexCoord;
}

#pragma stage fragment
layout(location = 0) in vec2 vTexCoord;
layout(location = 0) out vec4 FragColor;
layout(set = 0, binding = 2) uniform sampler2D Source;

void main()
{
	vec4 colour = texture(Source, vTexCoord);
	float grey = dot(colour.rgb, vec3(0.299, 0.587, 0.114));
	FragColor = vec4(mix(colour.rgb, vec3(grey), params.GRAYSCALE_AMOUNT), colour.a);
}
